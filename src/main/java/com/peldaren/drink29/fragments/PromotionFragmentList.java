/*
 * Shows a pull-to-refresh list of promotions that loads more rows from the backend, LIMIT at a
 * time, as the user scrolls. Requests go out through BackendManager tagged with TAG. The answers
 * come back as DataFromBackendEvent while the fragment is registered on the EventBus, between
 * onResume and onStop. mSkip is the offset of the next page, and mHasPreviousCall holds back
 * further requests until an answer arrives or the fragment stops. mIsDataRefreshed turns the next
 * request into a reload of everything shown so far.
 */
package com.peldaren.drink29.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.R;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.adapter.PromotionListAdapter;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;

public class PromotionFragmentList extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = PromotionFragmentList.class.getSimpleName();

    private static final int LIMIT = 10;
    public static final String SKIP_KEY = "skip";
    public static final String HAS_MORE_ITEM_KEY = "has_more_item";


    private ListView mPromotionListView;
    private int mSkip;
    private boolean mHasMoreItems;
    /**
     * True while a request is in flight. It is set before each request and cleared when the
     * matching DataFromBackendEvent arrives, so scrolls and refreshes in between send nothing, or
     * in onStop, since an answer that arrives while stopped is missed.
     */
    private boolean mHasPreviousCall;
    /** True when update() was asked for while a request was in flight. */
    private boolean mHasNewCall;
    private PromotionListAdapter listAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static Fragment newInstance()
    {
        Fragment fragment = new PromotionFragmentList();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_promotion_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        mPromotionListView = (ListView) view.findViewById(R.id.promotion_listview);
        mPromotionListView.setOnScrollListener(mScrollListener);

        mHasPreviousCall = false;

        if(savedInstanceState == null)
        {
            mSkip = 0;
            mHasMoreItems = false;
            // A view made again from the back stack starts over instead of appending to old rows.
            mDataString = null;
        }
        else
        {
            mSkip = savedInstanceState.getInt(SKIP_KEY);
            mDataString = savedInstanceState.getString("data");
            mHasMoreItems = savedInstanceState.getBoolean(HAS_MORE_ITEM_KEY);
            // With restored data, the update in onResume reloads all mSkip rows from offset 0
            // instead of asking for the next page.
            mIsDataRefreshed = true;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_search_only, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.search:
            {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Opens SearchFragment in promotion mode over this list, and the back stack entry
                // lets Back return here.
                ft.replace(R.id.fragment_container, SearchFragment.newInstance(SearchFragment.NO_COUNTRY_ID), null);
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void setupAdapter()
    {
        if(getActivity() != null)
        {
            // If mDataString does not parse, the stack trace is logged and data stays null.
            JSONArray data = null;
            try {
                data = new JSONArray(mDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(mPromotionListView.getAdapter() == null)
            {
                // The host must be a DashBoardActivity. Later answers only pass new data to the
                // adapter that is already set.
                listAdapter = new PromotionListAdapter((DashBoardActivity) getActivity() ,data);
                mPromotionListView.setAdapter(listAdapter);
            }
            else
            {
                PromotionListAdapter adapter = (PromotionListAdapter) mPromotionListView.getAdapter();
                adapter.newData(data);
            }

        }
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
        EventBus.getDefault().unregister(this);
        // Makes the update in the next onResume reload the whole list instead of appending a page.
        mIsDataRefreshed = true;
        // The answer to a request still in flight is missed while unregistered; the reload in
        // onResume asks again.
        mHasPreviousCall = false;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("data", mDataString);
        outState.putInt(SKIP_KEY, mSkip);
        outState.putBoolean(HAS_MORE_ITEM_KEY, mHasMoreItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void update() {
        if(!mHasPreviousCall)
        {

            mHasPreviousCall = true;
            // A reload starts at offset 0 with the current mSkip as the limit. After three pages
            // mSkip is 30, so rows 0 to 29 come back in one call; with mSkip at 0 it asks for the
            // first LIMIT rows. Otherwise the next LIMIT rows from mSkip are requested.
            int skip = mIsDataRefreshed ? 0 : mSkip;
            int limit = mIsDataRefreshed && mSkip != 0 ? mSkip : LIMIT;
            BackendManager.getPromotion(getActivity(), TAG,skip, limit, null);
        } else {
            // A reload asked for while a page is in flight: onEvent makes it instead of taking
            // that page's answer for the reload.
            mHasNewCall = true;
        }
    }

    /**
     * EventBus calls this on a background thread; it marks a reload and asks for it on the main
     * thread, where the paging flags are read and written.
     */
    @Override
    public void onEventBackgroundThread(final UpdateDataEvent event) {
        reloadOnMainThread();
    }

    @Override
    public void onEvent(final DataFromBackendEvent event) {
        // Answers for other screens travel on the same bus, so only events tagged with this
        // fragment's TAG are handled.
        if(TAG.equalsIgnoreCase(event.contextName))
        {
            if(event.type == JSONArray.class)
            {
                if (mHasNewCall) {
                    mHasNewCall = false;
                    mHasPreviousCall = false;
                    update();
                    return;
                }
                addJSONArrayData(event.dataString, mIsDataRefreshed);
                // Checked against the offset of the page just received, before that offset
                // advances. With totalCount 25, the answers at offsets 0, 10 and 20 set it true,
                // and the answer at offset 30 sets it false.
                mHasMoreItems = mSkip < event.totalCount;
                setupAdapter();
                // A reload that refetched the loaded range (limit mSkip) leaves mSkip where it was.
                mSkip = mIsDataRefreshed && mSkip != 0 ? mSkip : mSkip + LIMIT;
                mIsDataRefreshed = false;
                mHasPreviousCall = false;
            }
        }
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last row is visible. mHasMoreItems is cleared at once because
            // onScroll repeats while the list rests at the bottom, and onEvent sets it again.
            if(firstVisibleItem + visibleItemCount == totalItemCount && mHasMoreItems && totalItemCount>0)
            {
                mHasMoreItems = false;
                update();
            }
        }
    };

    @Override
    public void onRefresh() {
        recallRequest();
    }

    public void recallRequest(){
        if (!mHasPreviousCall) {
            mHasPreviousCall = true;
            // listAdapter exists only after setupAdapter has created it.
            listAdapter.clearData();
            listAdapter.notifyDataSetChanged();
            mIsDataRefreshed = true;
            mSkip = 0;
            // Because mIsDataRefreshed is true and mSkip is 0 here, this always asks for the first
            // LIMIT rows. The refresh layout is passed along with the request.
            int skip = mIsDataRefreshed ? 0 : mSkip;
            int limit = mIsDataRefreshed && mSkip !=0? mSkip : LIMIT;
            BackendManager.getPromotion(getActivity(), TAG,skip, limit, swipeRefreshLayout);
        } else {
            // The pending request's answer shows the list; the pulled indicator stops now.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
