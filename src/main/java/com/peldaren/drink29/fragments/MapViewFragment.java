/*
 * A Google map fragment shows companies as markers, either every company near the visible area or
 * a single company chosen by id. The map view is wrapped in a TouchableWrapper, and in list mode a
 * MapStateListener fetches data each time the camera settles. A fetch is skipped when the centre
 * has moved 3 km or less since the last one. Replies are parsed into MarkerOptions on a background
 * AsyncTask, which adds the markers on the UI thread and finally sets the activity title. Markers
 * map back to company ids so that an info-window click can open the details screen. The host
 * activity must be a LocationActivity.
 */
package com.peldaren.drink29.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.LocationActivity;
import com.peldaren.drink29.custom.MapStateListener;
import com.peldaren.drink29.custom.TouchableWrapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewFragment extends SupportMapFragment {

    public static final String TAG_CATEGORY = "category";
    public static final String ID = "id";
    public static final String TAG = MapViewFragment.class.getSimpleName();
    /**
     * Refreshed on each list-mode fetch from the camera's visible region; its centre is the point
     * sent to the backend.
     */
    private LatLngBounds mVisibleBounds;
    private JSONArray mDataJsonArray;
    private MapDataProcessorAsyncTask mDataProcessorAsyncTask;
    /**
     * Filled only in list mode by putMarkerOnMap. Markers missing from it, such as the
     * own-location marker or the single company, open no details.
     */
    private HashMap<Marker, Integer> mClubsIdMap;
    /**
     * Cleared by marker and info-window clicks and re-armed by the next camera settle; see
     * onMapSettled.
     */
    private boolean mShouldLoadData;
    private String mTagCategory;
    /**
     * -1 selects list mode. Any other value shows only the company with that id.
     */
    private int mCompanyID;
    /**
     * Returned as the fragment's root view, so it exists only after onCreateView; setTouchListener
     * depends on that.
     */
    private TouchableWrapper mTouchView;

    /**
     * Passing -1 as id selects list mode.
     */
    public static SupportMapFragment newInstance(String tag, int id) {
        SupportMapFragment fragment = new MapViewFragment();
        Bundle args = new Bundle();
        args.putString(TAG_CATEGORY, tag);
        args.putInt(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view built by SupportMapFragment becomes a child of the touch wrapper, which is
        // returned in place of the map view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mTagCategory = getArguments().getString(TAG_CATEGORY);
        mCompanyID = getArguments().getInt(ID, -1);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(view);

        mClubsIdMap = new HashMap<Marker, Integer>();
        mShouldLoadData = true;
        // Clearing first removes markers left on a retained map before the own-location marker is
        // added and zoomed to.
        getMap().clear();
        setupOwnLocationMarkerOnMap(true);
        // List mode waits for the first camera settle to fetch. Single-company mode fetches once,
        // right away, and never refreshes on camera moves.
        if (mCompanyID == -1) {
            new MapStateListener(getMap(), this, ((ActionBarActivity) getActivity())) {
                @Override
                public void onMapTouched() {
                    Log.d(TAG, "onMapTouched");
                }

                @Override
                public void onMapReleased() {
                    Log.d(TAG, "onMapReleased");
                }

                @Override
                public void onMapUnsettled() {
                    Log.d(TAG, "onMapUnsettled");
                }

                @Override
                public void onMapSettled() {
                    Log.d(TAG, "onMapSettled");
                    // A marker or info-window click sets mShouldLoadData to false. The settle that
                    // follows then skips one fetch and re-arms the flag.
                    if (mShouldLoadData) {
                        getData();
                    } else {
                        mShouldLoadData = true;
                    }
                }
            };
        } else {
            getData();
        }
        return mTouchView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the task from adding markers to a map whose view is being torn down.
        if (mDataProcessorAsyncTask != null) {
            mDataProcessorAsyncTask.cancel(true);
        }
        getMap().clear();
        mClubsIdMap.clear();
        super.onDestroyView();
    }

    /**
     * Called from the task's onProgressUpdate on the UI thread, once for each parsed company.
     */
    public void putMarkerOnMap(MarkerOptions options, int id) {
        Marker marker = getMap().addMarker(options);
        if (mCompanyID != -1) {
            LatLng locationLatLng = options.getPosition();
            // Jumps to zoom 18 on the company, then animates out to zoom 15 over 3000 ms.
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 18));
            getMap().animateCamera(CameraUpdateFactory.zoomTo(15), 3000, null);
        } else {
            mClubsIdMap.put(marker, id);
        }
    }

    /**
     * Casts the host to LocationActivity; the task calls this only while the fragment is still
     * reachable.
     */
    public void putTitle(String title) {
        ((LocationActivity) getActivity()).setTitle(title);
    }

    /**
     * Nothing happens when the activity has no location yet. The click listeners are registered
     * only in that case, and each call replaces the ones set before.
     */
    public void setupOwnLocationMarkerOnMap(boolean shouldZoom) {
        MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            LatLng locationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            options.position(locationLatLng).title("Current Location");
            options.draggable(true);
            Marker marker = getMap().addMarker(options);
            marker.showInfoWindow();
            if (shouldZoom) {
                getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 18));
                getMap().animateCamera(CameraUpdateFactory.zoomTo(12), 3000, null);
            }
            getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    mShouldLoadData = false;
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    } else {
                        marker.showInfoWindow();
                    }
                    // Returning false lets the map also run its default click handling for the
                    // marker.
                    return false;
                }
            });
            getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Integer id = mClubsIdMap.get(marker);
                    // markers without a company (e.g. own location) have no details
                    if (id == null) {
                        return;
                    }
                    mShouldLoadData = false;
                    Intent companyDetailsIntent = new Intent(getActivity(), CompanyDetailsActivity.class);
                    companyDetailsIntent.putExtra("company_id", (int) id);
                    startActivity(companyDetailsIntent);
                }
            });
        }
    }

    /**
     * May return null; setupOwnLocationMarkerOnMap checks for it.
     */
    private Location getCurrentLocation() {
        return ((LocationActivity) getActivity()).getLocation();
    }

    /**
     * lastLat of 0 is read as meaning no fetch has happened yet. These hold the centre used for
     * the last list request.
     */
    private double lastLat = 0, lastLong = 0;
    private boolean requestForNewLatLng = true;

    /**
     * Haversine great-circle distance in kilometres with a 6371 km earth radius. Example: (0,0) to
     * (0,1) gives dLon ≈ 0.017453 rad, c ≈ 0.017453, so the result is about 111.19 km.
     */
    public double CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;// radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double c = 2 * Math.asin(Math.sqrt(Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2)));
        double valueResult = Radius * c;
        double km = valueResult / 1;
        // The rounded kilometre and meter values are used only in the log line below.
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec = Integer.valueOf(newFormat.format(km));
        double meter = valueResult % 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value", "" + valueResult + "   KM  " + kmInDec
                + " Meter   " + meterInDec);

        // The value returned is the unrounded distance in kilometres.
        return Radius * c;
    }

    /**
     * Uses Location.distanceTo, so the result is in metres, unlike CalculationByDistance.
     */
    public double getDistance(LatLng LatLng1, LatLng LatLng2) {
        Location locationA = new Location("A");
        locationA.setLatitude(LatLng1.latitude);
        locationA.setLongitude(LatLng1.longitude);
        Location locationB = new Location("B");
        locationB.setLatitude(LatLng2.latitude);
        locationB.setLongitude(LatLng2.longitude);
        return locationA.distanceTo(locationB);
    }

    /**
     * List mode asks for active companies within the request radius of the visible centre.
     * Single-company mode fetches one company by id and wraps it in a one-element array so that
     * processData handles both modes the same way.
     */
    private void getData() {
        AQuery aq = new AQuery(getActivity());
        if (mCompanyID == -1) {
            mVisibleBounds = getMap().getProjection().getVisibleRegion().latLngBounds;

            double lat = mVisibleBounds.getCenter().latitude;
            double lng = mVisibleBounds.getCenter().longitude;
            // The comparison runs against the centre of the last request sent, not the last
            // settle. Small pans therefore add up until the total passes 3 km.
            if (lastLat != 0) {
                double distanceMeasure = CalculationByDistance(new LatLng(lat, lng), new LatLng(lastLat, lastLong));
                Log.e("distancemeasure", "" + distanceMeasure);
                // Example: a 2.5 km pan returns here with no request and leaves lastLat/lastLong
                // unchanged; a later 1 km pan in the same direction, 3.5 km in total, fetches.
                if (distanceMeasure <= 3) {
                    requestForNewLatLng = false;
                    return;
                }
                lastLat = lat;
                lastLong = lng;
                requestForNewLatLng = true;
            } else {
                lastLat = lat;
                lastLong = lng;
            }
            int countryID = DrinkApplication.getUserCountryPref();
            String tag = mTagCategory;
            // The user token goes in the query string. The centre coordinates are appended as
            // plain doubles with a fixed radius of 6000.
            String url = DrinkApplication.BASE_URL + "company?" + "&status=active" + "&token=" + DrinkApplication.getUserToken() + "&lat=" + lat + "&lng=" + lng + "&radius=6000";
            if (countryID != 0) {
                url = url + "&country_id=" + countryID;
            }
            // The tag filter is added unless the category is "Showing All" in any case; Uri.encode
            // keeps spaces and symbols in the tag valid in the URL.
            if (!"Showing All".equalsIgnoreCase(tag)) {
                url = url + "&tag=" + Uri.encode(tag);
            }

            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    super.callback(url, object, status);
                    Log.d(TAG, "get company list");
                    if (status.getCode() == 200) {
                        try {
                            // A 200 without a results array lands in the catch, and the markers
                            // stay as they were.
                            mDataJsonArray = object.getJSONArray("results");
                            processData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            String url = DrinkApplication.BASE_URL + "company/" + mCompanyID + "?token=" + DrinkApplication.getUserToken();
            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    super.callback(url, object, status);
                    Log.d(TAG, "get company with id");
                    if (status.getCode() == 200) {
                        mDataJsonArray = new JSONArray();
                        mDataJsonArray.put(object);
                        processData();
                    }
                }
            });
        }
    }

    /**
     * The previous processing task is cancelled so that its markers are not added to the refreshed
     * map. An empty result leaves the current markers on the map with their ids. Otherwise the
     * own-location marker is re-added, and the camera zooms to it only in single-company mode.
     */
    private void processData() {
        if (mDataProcessorAsyncTask != null) {
            mDataProcessorAsyncTask.cancel(true);
        }
        if (mDataJsonArray.length() != 0) {
            getMap().clear();
            setupOwnLocationMarkerOnMap((mCompanyID != -1));
            mClubsIdMap.clear();
        }
        mDataProcessorAsyncTask = new MapDataProcessorAsyncTask(mDataJsonArray, this);
        mDataProcessorAsyncTask.execute();
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener onTouchListener) {
        mTouchView.setTouchListener(onTouchListener);
    }

    /**
     * Static, and holds the fragment only weakly, so a running task does not keep a destroyed
     * fragment alive.
     */
    private static class MapDataProcessorAsyncTask extends AsyncTask<Void, MarkerOptions, Void> {

        WeakReference<MapViewFragment> mFragmentWeakRef;
        JSONArray mDataJsonArray;
        int mId;
        /**
         * Lets onProgressUpdate, on the UI thread, find the company id for each MarkerOptions
         * published from the background thread.
         */
        ConcurrentHashMap<MarkerOptions, Integer> mIds = new ConcurrentHashMap<MarkerOptions, Integer>();
        String mTitle;

        public MapDataProcessorAsyncTask(JSONArray data, MapViewFragment fragment) {
            mFragmentWeakRef = new WeakReference<MapViewFragment>(fragment);
            mDataJsonArray = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int numOfCompanies = mDataJsonArray.length();
            // The loop stops early once the task is cancelled, for example by a newer processData
            // or onDestroyView.
            for (int i = 0; i < numOfCompanies && !isCancelled(); i++) {
                MarkerOptions options = new MarkerOptions().icon(null);
                try {
                    mId = mDataJsonArray.getJSONObject(i).getInt("id");
                    JSONObject address = mDataJsonArray.getJSONObject(i).getJSONObject("address");
                    // Coordinates arrive as strings. An unparsable value, or a missing key, skips
                    // only that company, and the loop goes on.
                    double lat = Double.parseDouble(address.getString("latitude"));
                    double lng = Double.parseDouble(address.getString("longitude"));
                    LatLng latLng = new LatLng(lat, lng);
                    options.position(latLng);

                    // The marker title is the company name, followed by the street name when the
                    // address has one.
                    mTitle = mDataJsonArray.getJSONObject(i).getString("name");
                    if (!address.isNull("street_name")) {
                        mTitle = mTitle + " " + address.getString("street_name");
                    }
                    options.title(mTitle);
                    mIds.put(options, mId);
                    publishProgress(options);
                } catch (NumberFormatException ex) {
                    // invalid coordinates, skip this company
                } catch (JSONException ex) {
                    // malformed entry, skip this company
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MarkerOptions... values) {
            // Once the task is cancelled (a newer fetch or a destroyed view) or the fragment has
            // been collected, updates still queued are dropped.
            if (!isCancelled() && mFragmentWeakRef.get() != null) {
                mFragmentWeakRef.get().putMarkerOnMap(values[0], mIds.get(values[0]));
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String title = "Look Around";
            int numOfCompanies = mDataJsonArray.length();
            // A single result, in either mode, sets the title to that company's name; zero or
            // several results show "Look Around".
            if (numOfCompanies == 1) {
                try {
                    title = mDataJsonArray.getJSONObject(0).getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mFragmentWeakRef.get() != null) {
                mFragmentWeakRef.get().putTitle(title);
            }
        }
    }
}
