/*
 * Runs a search that loads results in pages. It lists promotions when the fragment was made with
 * NO_COUNTRY_ID and the companies of one country otherwise; the argument read in onViewCreated
 * fixes the mode. setQuery only stores the query, resets the offset and marks a reload, and
 * update, which onResume calls, sends the request. Answers tagged with TAG go to the base class
 * through addJSONArrayData and are shown from mDataString by setupAdapter. In company mode, a
 * FollowerDataEvent starts a fetch of one company and then swaps that company's row in data.
 */
package com.peldaren.drink29.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.R;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.adapter.CompanyListAdapter;
import com.peldaren.drink29.adapter.JsonArrayAdapter;
import com.peldaren.drink29.adapter.PromotionListAdapter;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.FollowerDataEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment {

    public static final String TAG = SearchFragment.class.getSimpleName();
    private static final int LIMIT = 10;

    public static final String SKIP_KEY = "skip";
    public static final String HAS_MORE_ITEM_KEY = "has_more_item";
    public static final String COUNTRY_ID = "country_id";
    public static final String SEARCH_QUERY = "query";

    // search for promotion
    public static final int NO_COUNTRY_ID = -1;
    /**
     * The country id goes into the arguments that onViewCreated reads, so the fragment has to be
     * created here.
     */
    public static Fragment newInstance(final int countryId)
    {
        Fragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(COUNTRY_ID, countryId);
        fragment.setArguments(args);
        return fragment;
    }

    private ListView mSearchListView;

    private boolean mHasMoreItems;
    private int mSkip;
    private String mQuery;
    private int mCountryID;
    private SearchView mSearchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchListView = (ListView) view.findViewById(R.id.search_listview);
        View emptyView = view.findViewById(R.id.empty_view);
        mSearchListView.setEmptyView(emptyView);

        mSearchListView.setOnScrollListener(mScrollListener);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only company rows open details, with the row id cast to int as the company id.
                // In promotion mode a tap does nothing here.
                if(mCountryID!=NO_COUNTRY_ID) {
                    Intent companyDetailsIntent = new Intent(getActivity(), CompanyDetailsActivity.class);
                    companyDetailsIntent.putExtra("company_id", (int) id);
                    startActivity(companyDetailsIntent);
                }
            }
        });

        mCountryID = getArguments().getInt(COUNTRY_ID);

        if(savedInstanceState == null)
        {
            mSkip = 0;
            mHasMoreItems = false;
        }
        else
        {
            mSkip = savedInstanceState.getInt(SKIP_KEY);
            mDataString = savedInstanceState.getString("data");
            mHasMoreItems = savedInstanceState.getBoolean(HAS_MORE_ITEM_KEY);
            mQuery = savedInstanceState.getString(SEARCH_QUERY);
            // With restored state, the next update reloads all mSkip rows from offset 0 for the
            // restored query.
            mIsDataRefreshed = true;
        }
    }


    private void setupAdapter()
    {
        if(getActivity() != null)
        {
            try {
                // Assigns the shared data field that the follower handling edits later. If parsing
                // fails, the stack trace is logged and data keeps its previous value.
                data = new JSONArray(mDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(mSearchListView.getAdapter() == null)
            {
                if(mCountryID == NO_COUNTRY_ID)
                {
                    mSearchListView.setAdapter(new PromotionListAdapter((DashBoardActivity) getActivity() ,data));
                }
                else
                {
                    listAdapter = new CompanyListAdapter(getActivity(),data);
                    mSearchListView.setAdapter(listAdapter);
                }

            }
            else
            {
                // Both adapter kinds are treated as JsonArrayAdapter here, so later pages only
                // replace the adapter's data.
                JsonArrayAdapter adapter = (JsonArrayAdapter) mSearchListView.getAdapter();
                adapter.newData(data);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_search_fragment, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Binds the view to the host activity's searchable setup, so submitted queries go through
        // the platform search system for that activity.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Shows the restored query without submitting it, and expands the view so the field is
        // ready for typing.
        mSearchView.setQuery(mQuery, false);
        mSearchView.setIconified(false);
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view leaves this screen by popping the top back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
                return false;
            }
        });
    }

    /**
     * Sends no request by itself; the next update asks for the first page of the new query.
     */
    public void setQuery(String query)
    {
        mSkip = 0;
        mQuery = query;
        mIsDataRefreshed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("data", mDataString);
        outState.putInt(SKIP_KEY, mSkip);
        outState.putBoolean(HAS_MORE_ITEM_KEY, mHasMoreItems);
        outState.putString(SEARCH_QUERY, mQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        update();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        EventBus.getDefault().unregister(this);
        mIsDataRefreshed = true;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mSearchView.clearFocus();
        super.onDestroyView();
    }

    @Override
    public void update() {
        // A reload starts at 0 and takes the current mSkip rows, or LIMIT when mSkip is 0. After
        // two pages mSkip is 20 and rows 0 to 19 come back, while a fresh query gets rows 0 to 9.
        int skip = mIsDataRefreshed ? 0 : mSkip;
        int limit = mIsDataRefreshed && mSkip!=0 ? mSkip : LIMIT;
        if(mCountryID == NO_COUNTRY_ID)
        {
            // A missing or empty query sends nothing, so the list stays on its empty view until a
            // query is set.
            if(mQuery!=null && mQuery.length() > 0) {
                BackendManager.getSearchPromotion(getActivity(), TAG, skip, limit, mQuery);
            }
        }
        else
        {
            if(mQuery!=null && mQuery.length() > 0) {
                BackendManager.getSearchCompany(getActivity(), TAG, skip, limit, mCountryID, mQuery);
            }
        }
    }

    @Override
    public void onEventBackgroundThread(final UpdateDataEvent event) {

    }

    @Override
    public void onEvent(final DataFromBackendEvent event) {
        if(TAG.equalsIgnoreCase(event.contextName))
        {
            if(event.type == JSONArray.class)
            {
                Log.d(TAG, event.dataString);
                addJSONArrayData(event.dataString, mIsDataRefreshed);
                // Uses the offset of the page just received, before that offset advances. With
                // totalCount 10, the answer at offset 0 sets it true and the answer at offset 10
                // sets it false.
                mHasMoreItems = mSkip < event.totalCount;
                // A reload that refetched the loaded range (limit mSkip) leaves mSkip where it was.
                mSkip = mIsDataRefreshed && mSkip != 0 ? mSkip : mSkip + LIMIT;
                setupAdapter();
                mIsDataRefreshed = false;
            }
        }
    }
    CompanyListAdapter listAdapter = null;
    JSONArray data = null;
    int companyID = 0;
    /**
     * Handles two phases. An event without data carries a company id in companyID and
     * starts a fetch of that company. An event with data carries the fetched company, which
     * replaces the row with the same id.
     */
    public void onEvent(final FollowerDataEvent event)
    {
        int listPosition = -1;
        Log.e("onFollowerEvent -", "working");
        if(event.followerCompanyData == null) {
            Log.e("onFollowerEvent", "working" + event.companyID);
            // The answer in the second phase is matched to its row by its own id.
            companyID = event.companyID;

            BackendManager.getV2CompanyWithID(getActivity() , "" , companyID);
        }
        else if(event.followerCompanyData != null)
        {
            Log.e("onFollowerEvent", "working"+companyID);
            JSONArray followerCompanyDataTemp =  event.followerCompanyData;
            try {
                // Searches the current rows in order for the fetched company.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    Log.e("onFollowerEvent","working companyid "+jsonObject.getInt("id")+"  "+companyID);
                    if (jsonObject.getInt("id") == followerCompanyDataTemp.getJSONObject(0).getInt("id")) {
                        Log.e("onFollowerEvent","working companyid position "+i);
                        listPosition = i;
                        break;
                    }
                }
                // JSONArray.put with an index overwrites that slot, so the row is replaced in
                // place, and then listAdapter is told to redraw. A company not among the rows
                // replaces none.
                if (listPosition != -1) {
                    data.put(listPosition , followerCompanyDataTemp.get(0));
                    listAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A list with no child views yet reports zero visible items, and nothing is loaded
            // then.
            if(visibleItemCount ==0)
            {
                return;
            }
            else if(firstVisibleItem + visibleItemCount == totalItemCount && mHasMoreItems && totalItemCount>0)
            {
                // Cleared before asking so that repeated scroll callbacks at the bottom send one
                // request. onEvent sets it again from totalCount.
                mHasMoreItems = false;
                update();
            }
        }
    };
}
