/*
 * Shows the activity log as a list and opens a company's details when a row is tapped. onResume
 * registers with EventBus and asks BackendManager for the log, using TAG as the context name.
 * onEvent picks out the matching JSONArray reply and then rebuilds the list. mIsDataRefreshed
 * decides whether that reply replaces the stored data or is appended to it. onStop and
 * UpdateDataEvent set the flag so the next reply replaces the data, and each handled reply clears
 * it.
 */
package com.peldaren.drink29.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.R;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.adapter.ActivityLogListAdapter;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityLogFragment extends BaseFragment {

    public static final String TAG = ActivityLogFragment.class.getSimpleName();

    private ListView mActivityLogListView;

    public static Fragment newInstance() {
        Fragment fragment = new ActivityLogFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_activity_log, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivityLogListView = (ListView) view.findViewById(R.id.log_listview);

        if (savedInstanceState != null) {
            // After a state restore, the first reply replaces the stored data rather than being
            // appended to it.
            mIsDataRefreshed = true;
        }

        // open the details page of the tapped company
        mActivityLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent companyDetailsIntent = new Intent(getActivity(), CompanyDetailsActivity.class);
                // The adapter's row id is narrowed to int and passed on as the company id.
                companyDetailsIntent.putExtra("company_id", (int) id);
                startActivity(companyDetailsIntent);
            }
        });
    }

    /**
     * Skipped while detached; the first call creates the adapter, and later calls hand the new
     * array to the existing adapter, so the list keeps one adapter.
     */
    private void setupAdapter() {
        if (getActivity() != null) {
            JSONArray data = null;
            try {
                data = new JSONArray(mDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mActivityLogListView.getAdapter() == null) {
                mActivityLogListView.setAdapter(new ActivityLogListAdapter(data));
            } else {
                ActivityLogListAdapter adapter = (ActivityLogListAdapter) mActivityLogListView.getAdapter();
                adapter.newData(data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fresh registration triggers a load, so resuming while still registered does not
        // request again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            update();
        }
    }

    @Override
    public void onStop() {
        // Unregistering stops replies arriving while stopped; the flag makes the next reply after
        // restart replace the data.
        EventBus.getDefault().unregister(this);
        mIsDataRefreshed = true;
        super.onStop();
    }

    @Override
    public void update() {
        BackendManager.getActivityLog(getActivity(), TAG);
    }

    @Override
    public void onEventBackgroundThread(UpdateDataEvent event) {
        // Runs on an EventBus background thread; it only marks the data stale and does not reload.
        mIsDataRefreshed = true;
    }

    @Override
    public void onEvent(DataFromBackendEvent event) {
        // Every registered fragment receives each DataFromBackendEvent, so the context name and
        // type keep out replies meant for others.
        if (TAG.equalsIgnoreCase(event.contextName) && event.type == JSONArray.class) {
            Log.d(TAG, event.dataString);
            addJSONArrayData(event.dataString, mIsDataRefreshed);
            // The flag is cleared only after it is used, so one reply replaces the data and the
            // following ones append: [a,b] then [c] gives [a,b,c].
            mIsDataRefreshed = false;
            setupAdapter();
        }
    }
}
