/*
 * Static helpers that send requests to the backend through AQuery's asynchronous ajax calls,
 * building each URL from DrinkApplication.BASE_URL and, for most endpoints, the saved user token.
 * No method returns data. On HTTP 200 the callbacks post EventBus events (DataFromBackendEvent,
 * FollowerDataEvent, SpinnerDataEvent, UpdateDataEvent, UserDataEvent) for subscribers to pick up,
 * often keyed by the caller's contextName. Progress dialogs and swipe-refresh spinners are reset
 * in the callback whatever the status. Some calls chain: postUserImage and putUserInfo both end by
 * calling getUserInfo, which refreshes the profile fields saved in DrinkApplication.
 */
package com.peldaren.drink29;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.FollowerDataEvent;
import com.peldaren.drink29.data.SpinnerDataEvent;
import com.peldaren.drink29.data.UpdateDataEvent;
import com.peldaren.drink29.data.UserDataEvent;
import com.peldaren.drink29.fragments.FollowingPromosFragment;
import com.peldaren.drink29.gcm.GCMManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state, only the TAG constant; the token is read fresh from DrinkApplication on
 * every call, so a token saved after login is picked up by the next request.
 */
public class BackendManager {
    public static final String TAG = BackendManager.class.getSimpleName();

    /**
     * Requests one page of active companies and reports it through processResult. A countryID of 0
     * leaves out the country filter, which matches the id 0 "All Countries" entry that getCountry
     * adds. The tag "Showing All" leaves out the tag filter, which matches the entry getTags adds.
     * For example, skip=20, limit=10, countryID=3, tag "Beer" gives BASE_URL +
     * "company?skip=20&limit=10&status=active&token=<token>&country_id=3&tag=Beer". A null tag is
     * not equal to the literal, so it is appended as the text "null".
     */
    public static void getCompany(final Context context, final String contextName, int skip, int limit, int countryID, final String tag, final SwipeRefreshLayout swipeRefreshLayout) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "?skip=" + skip + "&limit=" + limit + "&status=active&token=" + DrinkApplication.getUserToken();
        if (countryID != 0) {
            url = url + "&country_id=" + countryID;
        }
        if (!"Showing All".equalsIgnoreCase(tag)) {
            url = url + "&tag=" + tag;
        }
        Log.d(TAG, url);
        Log.e("urlcompanymain",url);
        // The dialog is shown before the request and dismissed in the callback on every status, so
        // a failed request does not leave it on screen.
        final ProgressDialog pd = Utility.showProgressBar(context,"");
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get company msg = " + status.getMessage());
                // Only a 200 passes data on; any other code just resets the dialog and refresh
                // spinner, and subscribers get no event.
                if (status.getCode() == 200) {
                    processResult(object, contextName);
                }
                // The layout may be null when the caller has no pull-to-refresh view.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Utility.dismissProgressBar(pd);
            }

        });
    }
    /**
     * Builds the same URL as the overload above, but shows no progress dialog and reports the
     * results array as a FollowerDataEvent instead of a DataFromBackendEvent. The server "total"
     * is not read here. The tag check has the same "Showing All" rule as above.
     */
    public static void getCompany(Context context, final String contextName, int skip, int limit, int countryID, final String tag) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "?skip=" + skip + "&limit=" + limit + "&status=active&token=" + DrinkApplication.getUserToken();
        if (countryID != 0) {
            url = url + "&country_id=" + countryID;
        }
        if (!"Showing All".equalsIgnoreCase(tag)) {
            url = url + "&tag=" + tag; }
        Log.d(TAG, url);
        Log.e("urlcompany",url);
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                Log.d(TAG, "get company msg = " + status.getMessage());
                if (status.getCode() == 200) {
                    try {
                        JSONArray jsonArray = object.getJSONArray("results");
                        // A first argument of -1 with an array is one of the two shapes this event
                        // takes here; postCompanyBookmark with a position posts the company id
                        // with a null array instead.
                        FollowerDataEvent event = new FollowerDataEvent(-1, jsonArray);
                        EventBus.getDefault().post(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    /**
     * Searches active companies. The query goes through Uri.encode, so spaces and ampersands in
     * user text do not break the URL. The q parameter is left out when Utility.isTextEmpty reports
     * the query empty, which turns the call into a plain paged listing. Results go through
     * processResult keyed by contextName.
     */
    public static void getSearchCompany(Context context, final String contextName, int skip, int limit, int countryID, String query) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "?skip=" + skip + "&limit=" + limit + "&status=active&token=" + DrinkApplication.getUserToken();
        if (countryID != 0) {
            url = url + "&country_id=" + countryID;
        }
        if (!Utility.isTextEmpty(query)) {
            url = url + "&q=" + Uri.encode(query);
        }
        final ProgressDialog pd = Utility.showProgressBar(context,"");
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get search company msg = " + status.getMessage());

                if (status.getCode() == 200) {
                    processResult(object, contextName);
                }
                Utility.dismissProgressBar(pd);
            }

        });

    }

    /**
     * Unlike getCompany, the country filter comes from DrinkApplication.getUserCountryPref rather
     * than a parameter, and 0 again means no filter. There is no tag filter for promotions.
     */
    public static void getPromotion(Context context, final String contextName, int skip, int limit, final SwipeRefreshLayout swipeRefreshLayout) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "promotion" + "?skip=" + skip + "&limit=" + limit + "&status=active&token=" + DrinkApplication.getUserToken();
        int countryID = DrinkApplication.getUserCountryPref();

        if (countryID != 0) {
            url = url + "&country_id=" + countryID;
        }

        final ProgressDialog pd = Utility.showProgressBar(context,"");
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                Log.d(TAG, "get promotion msg = " + status.getMessage());
                if (status.getCode() == 200) {
                    processResult(object, contextName);
                }
                // Cleared on every status so the pull-to-refresh spinner stops even when the
                // request fails.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Utility.dismissProgressBar(pd);
            }

        });
    }
    /**
     * Same rules as getSearchCompany but for promotions, with the country taken from the saved
     * preference. The q parameter comes before country_id here; parameter order does not change
     * what the query means.
     */
    public static void getSearchPromotion(Context context, final String contextName, int skip, int limit, String query) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "promotion" + "?skip=" + skip + "&limit=" + limit + "&status=active&token=" + DrinkApplication.getUserToken();

        if (!Utility.isTextEmpty(query)) {
            url = url + "&q=" + Uri.encode(query);
        }

        int countryID = DrinkApplication.getUserCountryPref();

        if (countryID != 0) {
            url = url + "&country_id=" + countryID;
        }
        final ProgressDialog pd = Utility.showProgressBar(context,"");
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                Log.d(TAG, "get search promotion msg = " + status.getMessage());
                if (status.getCode() == 200) {
                    processResult(object, contextName);
                }
                Utility.dismissProgressBar(pd);
            }

        });
    }


    /**
     * Shared by the paged list and search calls. It repackages the "results" array together with
     * the server "total", which is the full match count rather than the page size, so a list can
     * tell whether more pages exist. For example, a body with total 42 and 10 results gives
     * totalCount 42. A total that does not parse as an integer throws NumberFormatException, which
     * this catch does not cover.
     */
    private static void processResult(JSONObject object, String contextName) {
        try {
            int totalCount = Integer.valueOf(object.getString("total"));
            JSONArray jsonArray = object.getJSONArray("results");
            String jsonString = jsonArray.toString();
            Log.e("company", "----------------------------------------------------\n" + jsonString + "\n\n");
            // The array is handed over as a string along with its class and the contextName, so
            // each subscriber can re-parse it and ignore events meant for another screen.
            DataFromBackendEvent<JSONArray> event = new DataFromBackendEvent<>(jsonString, contextName, JSONArray.class, totalCount);
            EventBus.getDefault().post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a single company and posts the whole object with a count fixed at 1. No dialog is
     * shown, and nothing is posted on a non-200 status.
     */
    public static void getCompanyWithID(Context context, final String contextName, int companyID) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "/" + companyID + "?token=" + DrinkApplication.getUserToken();
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                if (status.getCode() == 200) {
                    String jsonString = object.toString();
                    DataFromBackendEvent<JSONObject> event = new DataFromBackendEvent<>(jsonString, contextName, JSONObject.class, 1);
                    EventBus.getDefault().post(event);
                }
            }

        });

    }
    /**
     * Calls the "v2/" form of the company endpoint and posts its "results" as a FollowerDataEvent
     * with -1. If "results" is missing, the exception is logged and the event is still posted,
     * with a null array.
     */
    public static void getV2CompanyWithID(Context context, final String contextName, int companyID) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "v2/" + "company" + "/" + companyID + "?token=" + DrinkApplication.getUserToken();
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                if (status.getCode() == 200) {
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = object.getJSONArray("results");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FollowerDataEvent event = new FollowerDataEvent(-1, jsonArray);
                    EventBus.getDefault().post(event);
                }
            }

        });

    }
    /**
     * The photos endpoint returns a bare array, so the callback is typed JSONArray. The count is
     * fixed at 1 whatever the number of photos.
     */
    public static void getCompanyGallery(Context context, final String contextName, int companyID) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "/" + companyID + "/photos?token=" + DrinkApplication.getUserToken();
        aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
                if (status.getCode() == 200) {
                    String jsonString = object.toString();
                    DataFromBackendEvent<JSONArray> event = new DataFromBackendEvent<>(jsonString, contextName, JSONArray.class, 1);
                    EventBus.getDefault().post(event);
                }
            }

        });

    }

    /**
     * Passing a params map makes AQuery send a POST, so the token travels in the body rather than
     * the query string. A 200 posts an UpdateDataEvent with no payload, and listeners reload on
     * their own.
     */
    public static void postCompanyBookmark(Context context, final int companyID) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "/" + companyID + "/" + "bookmark";
          final ProgressDialog pd = Utility.showProgressBar(context,"");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        Log.e("postcompanyurl",url);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (status.getCode() == 200) {
                    Log.e("postcompanyurl ",url);
                    UpdateDataEvent event = new UpdateDataEvent();
                    EventBus.getDefault().post(event);

                }
                Utility.dismissProgressBar(pd);

            }
        });
    }

    /**
     * Same request as the overload above, but a 200 posts a FollowerDataEvent with the bookmarked
     * companyID and a null array, so a subscriber can find the affected company.
     */
    public static void postCompanyBookmark(Context context, final int companyID, final int position) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "company" + "/" + companyID + "/" + "bookmark";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        Log.e("postcompanyurl",url);

        final ProgressDialog pd = Utility.showProgressBar(context,"");
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (status.getCode() == 200) {
                    Log.e("postcompanyurl ",url);
                    FollowerDataEvent event = new FollowerDataEvent(companyID, null);
                    EventBus.getDefault().post(event);

                }
                Utility.dismissProgressBar(pd);

            }
        });
    }

    /**
     * Creates a review, with the company id, rating and text all sent in the POST body. A 200
     * posts an UpdateDataEvent; a failure is silent.
     */
    public static void postCompanyReview(Context context, final int companyID, int rating, String review) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "review";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        params.put("review", review);
        params.put("rating", rating);
        params.put("company_id", companyID);
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (status.getCode() == 200) {
                    UpdateDataEvent event = new UpdateDataEvent();
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * The method(METHOD_PUT) call on the callback overrides AQuery's default POST for a params
     * map. The review is identified by its id in the path, so no company id is sent.
     */
    public static void putCompanyReview(Context context, int reviewID, int rating, String review) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "review" + "/" + reviewID;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        params.put("review", review);
        params.put("rating", rating);
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (status.getCode() == 200) {
                    UpdateDataEvent event = new UpdateDataEvent();
                    EventBus.getDefault().post(event);
                }
            }
        }.method(AQuery.METHOD_PUT));
    }

    /**
     * Same pattern as postCompanyBookmark without a position, but for promotions, and with no
     * progress dialog.
     */
    public static void postPromotionBookmark(Context context, final int promotionID) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "promotion" + "/" + promotionID + "/" + "bookmark";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (status.getCode() == 200) {
                    UpdateDataEvent event = new UpdateDataEvent();
                    EventBus.getDefault().post(event);
                }

            }
        });
    }

    /**
     * The log endpoint returns a bare array with no total field, so its length serves as the total
     * count.
     */
    public static void getActivityLog(final Context context, final String contextName) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "log?token=" + DrinkApplication.getUserToken();
        aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get log msg = " + status.getMessage());

                if (status.getCode() == 200) {
                    String jsonString = object.toString();
                    int totalCount = object.length();
                    DataFromBackendEvent<JSONArray> event = new DataFromBackendEvent<>(jsonString, contextName, JSONArray.class, totalCount);
                    EventBus.getDefault().post(event);
                }
            }

        });
    }

    /**
     * Fetches the current user's profile and extracts the bookmark list the calling screen needs;
     * the dialog is dismissed whatever the outcome.
     */
    public static void getMyFollowing(final Context context, final String contextName) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "user" + "/" + "me?token=" + DrinkApplication.getUserToken();

        final ProgressDialog pd = Utility.showProgressBar(context,"");
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get my following msg = " + status.getMessage());

                if (status.getCode() == 200) {

                    processMyFollowingData(contextName, object);

                }
                Utility.dismissProgressBar(pd);
            }

        });
    }

    /**
     * contextName chooses the field. FollowingPromosFragment.TAG (any letter case) reads
     * "promotionBookmarks", and any other name reads "companyBookmarks". The count is the array
     * length. A null contextName throws NullPointerException before any event is posted.
     */
    private static void processMyFollowingData(String contextName, JSONObject data) {

        JSONArray jsonArray;
        try {
            if (contextName.equalsIgnoreCase(FollowingPromosFragment.TAG)) {
                jsonArray = data.getJSONArray("promotionBookmarks");
            } else {
                jsonArray = data.getJSONArray("companyBookmarks");
            }
            int totalCount = jsonArray.length();
            String jsonString = jsonArray.toString();
            DataFromBackendEvent<JSONArray> event = new DataFromBackendEvent<>(jsonString, contextName, JSONArray.class, totalCount);
            EventBus.getDefault().post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the country spinner data. Needs no token.
     */
    public static void getCountry(Context context) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "country";
        aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get country msg = " + status.getMessage());

                if (status.getCode() == 200) {
                    try {
                        // id 0 stands for "no country filter"
                        JSONArray countries = new JSONArray();
                        JSONObject allCountries = new JSONObject();
                        allCountries.put("id", 0);
                        allCountries.put("name", "All Countries");
                        countries.put(allCountries);

                        // Server entries are copied in after the synthetic entry, so position 0 is
                        // always "All Countries". For example, a reply of 2 countries gives a
                        // 3-entry list.
                        for (int i = 0; i < object.length(); i++) {
                            countries.put(object.getJSONObject(i));
                        }
                        SpinnerDataEvent event = new SpinnerDataEvent(SpinnerDataEvent.COUNTRY, countries);
                        EventBus.getDefault().post(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    /**
     * Builds the tag spinner list with a synthetic first entry. Its text "Showing All" must match
     * the literal checked in both getCompany overloads, or choosing it would send "&tag=Showing
     * All" as a real filter.
     */
    public static void getTags(final Context context) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "tag";
        aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get tag msg = " + status.getMessage());

                if (status.getCode() == 200) {
                    try {
                        JSONArray tags = new JSONArray();
                        JSONObject allTag = new JSONObject();
                        allTag.put("id", 0);
                        allTag.put("tag", "Showing All");
                        tags.put(allTag);
                        for (int i = 0; i < object.length(); i++) {
                            tags.put(object.getJSONObject(i));
                        }
                        SpinnerDataEvent event = new SpinnerDataEvent(SpinnerDataEvent.TAG, tags);
                        EventBus.getDefault().post(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Needs no token. The whole valet array is posted, with its length as the total.
     */
    public static void getValets(Context context, final String contextName) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "valet";
        aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get valet msg = " + status.getMessage());
                if (status.getCode() == 200) {
                    int total = object.length();
                    String dataString = object.toString();
                    DataFromBackendEvent<JSONArray> event = new DataFromBackendEvent<>(dataString, contextName, JSONArray.class, total);
                    EventBus.getDefault().post(event);
                }
            }

        });
    }

    /**
     * Any status other than 200 shows the "no account" toast, so a network failure reads to the
     * user the same as an unknown email.
     */
    public static void postUserForgotPassword(final Context context, String email) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "user" + "/" + "reset";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (status.getCode() == 200) {
                    Utility.createToast(context, "Check your email to reset the password");
                } else {
                    Utility.createToast(context, "No account is found with this email");
                }
            }
        });
    }

    /**
     * Only success gives feedback; a failed change is only logged through the status message
     * above.
     */
    public static void postUserNewPassword(final Context context, String password) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "user" + "/" + "password";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        params.put("new_password", password);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                Log.d(TAG, "change password msg " +status.getMessage());
                if (status.getCode() == 200) {
                    Utility.createToast(context, "Password changed");
                }
            }
        });
    }

    /**
     * The image arrives as a Base64 string and is decoded to raw bytes; input that is not valid
     * Base64 throws IllegalArgumentException before any request is made. A byte[] value in the
     * params makes AQuery send a multipart upload, with the bytes in the "qqfile" part. On success
     * the profile is reloaded so the saved photo URL updates.
     */
    public static void postUserImage(final Context context, String bitmapByteArrayString) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "user" + "/" + "image";
        byte[] bitmapByteArray = Base64.decode(bitmapByteArrayString, Base64.DEFAULT);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        params.put("id", DrinkApplication.getUserID());
        params.put("qqfile", bitmapByteArray);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
               Log.d(TAG, "post user image msg = " + status.getMessage());

                if (status.getCode() == 200) {
                    try {
                        // toString(4) can throw JSONException; if it does, the getUserInfo refresh
                        // on the next line is skipped.
                        Log.d(TAG, json.toString(4));
                        getUserInfo(context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sent as a PUT, overriding the POST default. On success getUserInfo re-reads the profile so
     * the saved names and the UserDataEvent match the server.
     */
    public static void putUserInfo(final Context context, String firstName, String lastName) {
        AQuery aq = new AQuery(context);
        String url = DrinkApplication.BASE_URL + "user" + "/" + "me";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", DrinkApplication.getUserToken());
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
               Log.d(TAG, "put user info msg = " + status.getMessage());
                if (status.getCode() == 200) {
                    getUserInfo(context);
                }
            }
        }.method(AQuery.METHOD_PUT));
    }

    /**
     * Saves the profile fields into DrinkApplication before posting UserDataEvent, so subscribers
     * read fresh values. If a field is missing, the JSONException stops the remaining saves and
     * the event, while fields already saved stay updated.
     */
    public static void getUserInfo(final Context context) {
        String url = DrinkApplication.BASE_URL + "user" + "/" + "me" + "?token=" + DrinkApplication.getUserToken();
        AQuery aq = new AQuery(context);
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
               Log.d(TAG, "get user info msg = " + status.getMessage());

                if (status.getCode() == 200) {
                    try {
                        DrinkApplication.saveUserID(object.getInt("id"));
                        DrinkApplication.saveUserFirstName(object.getString("first_name"));
                        DrinkApplication.saveUserLastName(object.getString("last_name"));
                        DrinkApplication.saveAppUsername(object.getString("name"));
                        DrinkApplication.saveUserData(object.toString());

                        // The Facebook photo URL is the default, and it is replaced only when the
                        // profile has a non-null image_id, in which case image.url must be
                        // present.
                        String profilePhotoUrl = DrinkApplication.getFBPhotoUrl(DrinkApplication.getUserFbID());
                        if (!object.isNull("image_id")) {
                            profilePhotoUrl = object.getJSONObject("image").getString("url");
                        }
                        DrinkApplication.saveUserProfileUrl(profilePhotoUrl);

                        UserDataEvent event = new UserDataEvent();
                        EventBus.getDefault().post(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * gcm.register is a blocking network call, so callers need to run this method off the main
     * thread. If registration throws IOException, the catch logs it and no push request is sent.
     */
    public static void postUserPush(final Context context) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String url = DrinkApplication.BASE_URL + "user" + "/" + "push";
        AQuery aq = new AQuery(context);
        try {
            final String regId = gcm.register(context.getString(R.string.gcm_sender_id));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", DrinkApplication.getUserToken());
            params.put("type", "android");
            params.put("push_token", regId);

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    Log.d(TAG, "post user push msg " +status.getMessage());
                    // The registration id is stored on every status, not only on a 200, so it is
                    // saved locally even when the backend rejected it.
                    GCMManager.storeRegistrationId(regId, context);

                    // Compares thread ids only to log whether the callback ran on the UI thread;
                    // it does not change behaviour.
                    long uiId = Looper.getMainLooper().getThread().getId();   // get main thread id.
                    long cId = Thread.currentThread().getId();
                    if (uiId == cId) {       // here compare current thread with main thread id.
                        Log.d(TAG, "executed on UI thread");
                    }

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
