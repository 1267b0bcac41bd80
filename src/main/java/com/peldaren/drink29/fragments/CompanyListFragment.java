package com.peldaren.drink29.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.LocationActivity;
import com.peldaren.drink29.adapter.CompanyListAdapter;
import com.peldaren.drink29.adapter.CountrySpinnerAdapter;
import com.peldaren.drink29.adapter.TagSpinnerAdapter;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.FollowerDataEvent;
import com.peldaren.drink29.data.SpinnerDataEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    // Constants to keep Track of Request and query param
    public static final String TAG = CompanyListFragment.class.getSimpleName();
    public static final String SKIP_KEY = "skip";
    public static final String HAS_MORE_ITEM_KEY = "has_more_item";
    public static final String COUNTRY_ID = "country_id";
    public static final String TAG_CATEGORY = "tag";
    private static final int LIMIT = 10;

    static CompanyListFragment fragmentCurrentInstance;
    private int mCountryID;
    private String mTag;
    private CountrySpinnerAdapter mCountrySpinnerAdapter;
    private TagSpinnerAdapter mTagSpinnerAdapter;
    private ListView mCompanyListView;
    private Spinner mCountrySpinner, mTagSpinner;
    private boolean mHasMoreItems;
    private int mSkip;
    private boolean mHasPreviousCall;
    private boolean mHasNewCall; // update() was asked for while a call was pending
    private boolean callResumeOnce;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Create a new instance of CompanyListFragment.
     */
    public static Fragment newInstance() {
        Fragment fragment = new CompanyListFragment();
        return fragment;
    }

    /**
     * Get the current instance of this Fragment if is instantiated
     * @return
     * The current instance
     */
    public static Fragment currentInstance() {
        return fragmentCurrentInstance;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_company_list, container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The static reference is set on each view creation, so currentInstance() returns null
        // until the first view exists.
        fragmentCurrentInstance = this;
        // Setup Swipe Listener to refresh the list_item
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        mCompanyListView = (ListView) view.findViewById(R.id.company_listview);
        mCompanyListView.setOnScrollListener(mScrollListener);
        mCompanyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent companyDetailsIntent = new Intent(getActivity(), CompanyDetailsActivity.class);
                // The row id of the adapter is passed as the company id, truncated to int.
                companyDetailsIntent.putExtra("company_id", (int) l);
                startActivity(companyDetailsIntent);

                try {
                    // Remembers the opened company so onResume can refetch it when the user
                    // returns.
                    openedCompanyID = data.getJSONObject(position).getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        mCountrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
        mTagSpinner = (Spinner) view.findViewById(R.id.tags_spinner);
        setupTagsSpinnerAdapter();
        setupCountrySpinnerAdapter();

        mHasPreviousCall = false;

        // On a fresh start the country comes from the stored user preference; after recreation it
        // comes from the saved state.
        if (savedInstanceState == null) {
            // Initialize variables
            mSkip = 0;
            mHasMoreItems = false; // First call has no item yet
            mDataString = null; // A view made again on return from the back stack starts empty
            mTag = "Showing All";
            mCountryID = DrinkApplication.getUserCountryPref();

        } else {
            // Retrieve variables
            mSkip = savedInstanceState.getInt(SKIP_KEY);
            mDataString = savedInstanceState.getString("data");
            mHasMoreItems = savedInstanceState.getBoolean(HAS_MORE_ITEM_KEY);
            mCountryID = savedInstanceState.getInt(COUNTRY_ID);
            mTag = savedInstanceState.getString(TAG_CATEGORY);

            // Set data is refresh true, will force the setupAdapter to clear the old data
            mIsDataRefreshed = true;
        }
        callResumeOnce = true;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first keeps items from other fragments or earlier inflations from showing
        // twice.
        menu.clear(); // Clear all items, then add them
        inflater.inflate(R.menu.menu_company_list_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.location:
                Intent showLocationIntent = new Intent(getActivity(), LocationActivity.class);
                showLocationIntent.putExtra("tag", mTag);
                startActivity(showLocationIntent);
                break;
            case R.id.search:
                // The search screen replaces this fragment and goes on the back stack, so back
                // returns to this list.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, SearchFragment.newInstance(mCountryID), null);
                ft.addToBackStack(null);
                ft.commit();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void setupAdapter() {
        // Returns early when the fragment is detached, since the adapter needs an activity
        // context.
        if (getActivity() == null) return;
        try {
            data = new JSONArray(mDataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Let's only created a new Adapter if mCompanyListView does not have it
        if (mCompanyListView.getAdapter() == null) {
            // Setup CompanyListAdapter and set to the ListView
            listAdapter = new CompanyListAdapter(getActivity(), data);
            mCompanyListView.setAdapter(listAdapter);
        } else {
            CompanyListAdapter adapter =  (CompanyListAdapter) mCompanyListView.getAdapter();
            adapter.newData(data);
        }
    }

    private void setupCountrySpinnerAdapter() {
        if (getActivity() == null) return;
        if (mCountrySpinner.getAdapter() == null) {
            mCountrySpinnerAdapter = new CountrySpinnerAdapter();
            mCountrySpinner.setAdapter(mCountrySpinnerAdapter);
        } else {
            mCountrySpinnerAdapter = (CountrySpinnerAdapter) mCountrySpinner.getAdapter();
        }
    }

    private void setupTagsSpinnerAdapter() {
        if (getActivity() == null) return;
        if (mTagSpinner.getAdapter() == null) {
            mTagSpinnerAdapter = new TagSpinnerAdapter();
            mTagSpinner.setAdapter(mTagSpinnerAdapter);
        } else {
            mTagSpinnerAdapter = (TagSpinnerAdapter) mTagSpinner.getAdapter();
        }
    }


    // Called after onCreateView() and onViewCreated().
    @Override
    public void onResume() {
        super.onResume();
        // Guards against a second register call, since onResume can run again without onStop in
        // between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.d(TAG, "onResume");
        // The first resume after onViewCreated loads companies, tags and countries; later resumes
        // only refresh the company last opened from the list.
        if (callResumeOnce) {
            update();
            getTagsAndCountries();
            callResumeOnce = false;
        }
        else if (openedCompanyID != -1) {
           refreshSelectedCompany(openedCompanyID);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Marks the next load as a refresh, because events that arrive while unregistered are
        // missed and the list must be rebuilt from the start.
        mIsDataRefreshed = true;
        // A pending call's answer is missed too, so it must not hold back the next one.
        mHasPreviousCall = false;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("data", mDataString);
        outState.putInt(SKIP_KEY, mSkip);
        outState.putBoolean(HAS_MORE_ITEM_KEY, mHasMoreItems);
        outState.putInt(COUNTRY_ID, mCountryID);
        outState.putString(TAG_CATEGORY, mTag);
        super.onSaveInstanceState(outState);
    }

    /**
     * update() is the entry point of this fragment to perform backend call
     */
    @Override
    public void update() {
        // Only request when no previous call is still pending
        if (!mHasPreviousCall) {
            // This flag is cleared when a matching DataFromBackendEvent arrives or in onStop, so a
            // request that never answers while shown blocks every later update() and scroll load.
            mHasPreviousCall = true; // make sure that this won't be called again.

            // On refresh, reload everything loaded so far from the start
            int skip = mIsDataRefreshed ? 0 : mSkip;
            // On a refresh the already loaded range is refetched in one request: with mSkip at 30,
            // skip is 0 and limit 30; with mSkip at 0 the normal page size of LIMIT (10) is used.
            int limit = mIsDataRefreshed && mSkip != 0  ? mSkip : LIMIT;
            BackendManager.getCompany(this.getActivity(), TAG, skip, limit, mCountryID, mTag, null);
        } else {
            // A new country, tag or reload while a call is pending: onEvent makes this call instead
            // of showing the pending call's answer.
            mHasNewCall = true;
        }
    }

    /**
     * Event Bus callback method.
     * This callback runs when a @see DataFromBackendEvent event is published
     * The event type checking is done in DataFromBackendEvent through Generic Class Types
     * @param event
     */
    @Override
    public void onEvent(DataFromBackendEvent event) {
        Log.d("onEvent -->  ", "Event testing Returned" + event.type);
        if (TAG.equalsIgnoreCase(event.contextName)) {
            Log.e("onEvent -->  ", "Event testing ++ Refresh Bool" +event.dataString + mIsDataRefreshed );
            if  (event.type == JSONArray.class) {
                if (mHasNewCall) {
                    mHasNewCall = false;
                    mHasPreviousCall = false;
                    update();
                    return;
                }
                addJSONArrayData(event.dataString, mIsDataRefreshed);
                // mHasMoreItems is compared against mSkip before it advances, so a total of 25
                // gives true at skips 0, 10 and 20 and false once mSkip reaches 30.
                mHasMoreItems = mSkip < event.totalCount;
                // A refresh that refetched the loaded range (limit mSkip) leaves mSkip where it was.
                mSkip = mIsDataRefreshed && mSkip != 0 ? mSkip : mSkip + LIMIT;
                setupAdapter();
                // The refresh flag must stay true until the data is handed to addJSONArrayData and
                // setupAdapter, which use it to replace rather than append.
                mIsDataRefreshed = false;
                mHasPreviousCall = false;

            }
        }
    }

    /**
     * Event Bus callback method.
     * This callback will run in @BackgroundThread when an @see UpdateDataEvent events are published;
     * the reload is handed to the main thread, where the paging flags are read and written.
     * @param event
     */
    @Override
    public void onEventBackgroundThread(UpdateDataEvent event) {
        // This will activate rebuild of the list_item
        reloadOnMainThread();
    }

    /**
     * Event Bus callback method.
     * This callback runs when a @see SpinnerDataEvent event is published
     * @param event
     */
    public void onEvent(SpinnerDataEvent event) {
        // COUNTRY is the country list; every other type is treated as tags.
        switch (event.spinnerType) {
            case SpinnerDataEvent.COUNTRY:
                mCountrySpinnerAdapter.setData(event.data);
                // The saved country is selected before the listener is attached, so this selection
                // does not start a reload by itself.
                setCountryPrefOnSpinner(event.data);
                setCountrySpinnerListener();
                break;
            default:
                mTagSpinnerAdapter.setData(event.data);
                setTagSpinnerListener();
        }
    }

    /**
     * Event Bus callback method.
     * This callback runs when a @see FollowerDataEvent event is published
     * @param event
     */
    public void onEvent(FollowerDataEvent event) {
        Log.e("onFollowerEvent -" , "working");
            // Without company data the event only names a company; its details are requested and
            // come back as a second event carrying the data.
            if (event.followerCompanyData == null)
            {
                Log.e("onFollowerEvent" , "working" +  event.companyID);
                companyID = event.companyID;
                BackendManager.getV2CompanyWithID(getActivity(),"", companyID);
            }
            else if (event.followerCompanyData != null)
            {
                Log.e("onFollowerEvent" , "working" + companyID);
                JSONArray followerCompanyDataTemp = event.followerCompanyData;
                try {
                    int listPosition = -1;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        Log.e("onFollowerEvent" , "working companyid " + jsonObject.getInt("id") + "  " + companyID);
                        // A pending companyID from the first event wins; otherwise the company
                        // opened from the list is matched.
                        if (companyID != -1)
                        {
                            if (jsonObject.getInt("id") == companyID) {
                                Log.e("onFollowerEvent", "working companyid position " + i);
                                listPosition = i;
                                break;
                            }
                        } else {
                            if (jsonObject.getInt("id") == openedCompanyID) {
                                Log.e("onFollowerEvent", "working companyid position " + i);
                                listPosition = i;
                                break;
                            }
                        }
                    }
                    // Reset so the next event falls back to openedCompanyID, matched or not.
                    companyID = -1;
                    // If no id matched, listPosition stays -1 and the put call fails with a
                    // JSONException, which is only logged.
                    data.put(listPosition, followerCompanyDataTemp.get(0));
                    listAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }
    /* End of EventBus callback methods */

    private void getTagsAndCountries(){
        BackendManager.getTags(getActivity());
        BackendManager.getCountry(getActivity());
    }

    private void setCountryPrefOnSpinner(JSONArray countries) {
        try {
            for (int i = 0; i < countries.length(); ++i) {
                JSONObject countryObject = countries.getJSONObject(i);
                int id = countryObject.getInt("id");
                // Only the first country whose id equals mCountryID is selected; with no match the
                // spinner keeps its current item.
                if (id == mCountryID) {
                    mCountrySpinner.setSelection(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCountrySpinnerListener() {
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id of the country adapter is taken as the country id and saved as the
                // user preference.
                mCountryID = (int) id;
                DrinkApplication.saveUserCountryPref(mCountryID);
                mSkip = 0;
                mIsDataRefreshed = true;
                update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });
    }

    private void setTagSpinnerListener() {
        mTagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Any new tag restarts paging from the first page.
                mTag = mTagSpinnerAdapter.getTag(position);
                mSkip = 0;
                mIsDataRefreshed = true;
                update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });
    }

    /**
     * Listen to the scroll view and load the next page when the end of the list is reached
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Nothing to see here
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Fires only when the last row is visible and the list is not empty, which keeps an
            // empty list from triggering loads.
            if(visibleItemCount != 0
                    && (firstVisibleItem + visibleItemCount) == totalItemCount
                    && mHasMoreItems && totalItemCount > 0) {
                // Cleared before requesting so repeated onScroll calls at the list end start only
                // one load; onEvent sets it again from the total count.
                mHasMoreItems = false;
                update();
            }
        }
    };
    JSONArray data = null;
    CompanyListAdapter listAdapter;
    int companyID = -1;
    // Method that runs when we do the pull down
    @Override
    public void onRefresh() {
        recallRequest();
    }
    public void recallRequest(){

        if (!mHasPreviousCall) {
            mHasPreviousCall = true;
            // Clears the visible rows at once so the pull to refresh shows an empty list until the
            // response comes in.
            listAdapter.clearData();
            listAdapter.notifyDataSetChanged();
            mIsDataRefreshed = true; // Set the refresh flag to true
            mSkip = 0;
            // With the flag set and mSkip at 0 just above, this always gives skip 0 and limit
            // LIMIT.
            int skip = mIsDataRefreshed ? 0 : mSkip;
            int limit = mIsDataRefreshed && mSkip != 0  ? mSkip : LIMIT;
            // The refresh layout is passed along so the backend call can end the spinning
            // indicator.
            BackendManager.getCompany(this.getActivity(), TAG, skip, limit, mCountryID, mTag, swipeRefreshLayout);
        } else {
            // The pending call's answer shows the list; the pulled indicator stops now.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    int openedCompanyID = -1;
    public void refreshSelectedCompany(int selectedCompanyID){
        BackendManager.getV2CompanyWithID(getActivity(),"", selectedCompanyID);
    }
}
