/*
 * Lists the promotions the user saved, with pull to refresh. BackendManager.getMyFollowing reads
 * user/me and, for this TAG, posts its promotionBookmarks as one DataFromBackendEvent holding the
 * whole list, which replaces what is shown.
 */
package com.peldaren.drink29.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * update asks for the list on each resume and on each pull. onEvent takes the answer, stores it as
 * the data string and fills the adapter or refreshes it.
 */
public class FollowingPromosFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = FollowingPromosFragment.class.getSimpleName();

    private ListView mPromotionListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static Fragment newInstance() {
        Fragment fragment = new FollowingPromosFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_promotion_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mPromotionListView = (ListView) view.findViewById(R.id.promotion_listview);
    }

    private void setupAdapter() {
        // Skipped while the fragment is detached, because the adapter is built from the host
        // activity.
        if (getActivity() != null) {
            JSONArray data = null;
            try {
                data = new JSONArray(mDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The first answer creates the adapter; later answers hand new data to that same
            // adapter, so the list keeps one adapter.
            if (mPromotionListView.getAdapter() == null) {
                // The cast requires the fragment to be hosted by DashBoardActivity.
                mPromotionListView.setAdapter(new PromotionListAdapter((DashBoardActivity) getActivity(), data));
            } else {
                PromotionListAdapter adapter = (PromotionListAdapter) mPromotionListView.getAdapter();
                adapter.newData(data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again after a pause without a stop, while the earlier registration
        // still holds, and EventBus refuses a subscriber that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Every return to the foreground reloads the list.
        update();
    }

    @Override
    public void onStop() {
        // Once stopped, answers posted for this TAG are no longer applied to the hidden view.
        EventBus.getDefault().unregister(this);
        mIsDataRefreshed = true;
        super.onStop();
    }

    @Override
    public void update() {
        BackendManager.getMyFollowing(getActivity(), TAG);
    }

    @Override
    public void onRefresh() {
        update();
    }

    @Override
    public void onEventBackgroundThread(UpdateDataEvent event) {
        // A promotion saved or unsaved elsewhere: reload, the next result replaces the list. The
        // reload shows a progress dialog, so it is made on the main thread.
        reloadOnMainThread();
    }

    @Override
    public void onEvent(DataFromBackendEvent event) {
        // Both the context name, compared ignoring case, and the array type must match, so answers
        // meant for other screens or of another shape are passed over.
        if (TAG.equalsIgnoreCase(event.contextName) && event.type == JSONArray.class) {
            // Each answer is the whole list of saved promotions.
            setDataString(event.dataString);
            mIsDataRefreshed = false;
            setupAdapter();
            // Stops the pull spinner, whether the reload came from a pull, from onResume or from
            // an UpdateDataEvent.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
