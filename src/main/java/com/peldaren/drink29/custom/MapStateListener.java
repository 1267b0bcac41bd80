/*
 * Turns the map's camera changes and the fragment's touch and release calls into four callbacks
 * for a subclass. Two flags record whether a finger is down and whether settled was the last state
 * reported. One delayed task on the main looper reports settling, and each camera change or
 * release pushes that task back. A touch cancels the pending task, so a map that is held never
 * settles, however still it is.
 */
package com.peldaren.drink29.custom;

import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.peldaren.drink29.fragments.MapViewFragment;

/**
 * Follows touches on the map fragment and camera changes of the map. The map counts as settled
 * once SETTLE_TIME ms pass with no touch held and no further camera change.
 */
public abstract class MapStateListener {

    private static final int SETTLE_TIME = 500;

    private boolean mMapTouched = false;
    private boolean mMapSettled = false;
    private Handler mHandler;

    private final Runnable mSettleMapTask = new Runnable() {
        @Override
        public void run() {
            // Checks the flag again when the task runs, in case a touch began after the task was
            // posted.
            if (!mMapTouched) {
                mMapSettled = true;
                onMapSettled();
            }
        }
    };

    public MapStateListener(GoogleMap map, MapViewFragment fragment, ActionBarActivity activity) {
        mHandler = new Handler(activity.getMainLooper());

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Unsettled is reported once per settled period, not on every camera frame.
                if (mMapSettled) {
                    mMapSettled = false;
                    onMapUnsettled();
                }
                // While the map is held, settling waits; the release schedules it instead.
                if (!mMapTouched) {
                    scheduleSettle();
                }
            }
        });

        fragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                mMapTouched = true;
                mHandler.removeCallbacks(mSettleMapTask);
                onMapTouched();
            }

            @Override
            public void onRelease() {
                mMapTouched = false;
                onMapReleased();
                scheduleSettle();
            }
        });
    }

    private void scheduleSettle() {
        // Removing first keeps at most one task pending, so the 500 ms count starts again from the
        // latest event.
        mHandler.removeCallbacks(mSettleMapTask);
        mHandler.postDelayed(mSettleMapTask, SETTLE_TIME);
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
