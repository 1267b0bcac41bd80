/*
 * Base for screens that keep backend JSON as a string and either replace or extend it with each
 * reply. Subclasses supply update() and the EventBus handlers. addJSONArrayData merges a reply
 * into mDataString according to mIsDataRefreshed. reloadOnMainThread forces a full reload from any
 * thread.
 */
package com.peldaren.drink29.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import org.json.JSONArray;
import org.json.JSONException;

import de.greenrobot.event.EventBus;

public abstract class BaseFragment extends Fragment {
    /**
     * The merge logs use this tag even in subclasses that declare their own TAG, because static
     * fields bind to the class that names them.
     */
    static final String TAG = BaseFragment.class.getSimpleName();

    static final String DATA_KEY = "data";
    static final String HAS_NEW_DATA = "new_data";

    String mDataString;
    /**
     * True means the next reply replaces mDataString instead of being appended to it.
     */
    boolean mIsDataRefreshed;

    public abstract void update();
    public abstract void onEventBackgroundThread(UpdateDataEvent event);
    public abstract void onEvent(DataFromBackendEvent event);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses call this first and then inflate their own view; it returns null and resets
        // the flag for the new view.
        mIsDataRefreshed = false;
        return null;
    }

    /**
     * Appends each element of the new array to the stored one and stores the result again. For
     * example, [{a}] plus [{b}] gives [{a},{b}]. Elements must be objects; if any is not, the
     * JSONException leaves mDataString unchanged. With no stored data, or clearData true, the new
     * string replaces the old one.
     */
    void addJSONArrayData(String newDataString, boolean clearData) {
        if (mDataString != null && !clearData) {
            JSONArray newDataJSON;
            JSONArray dataJSON;

            try {
                newDataJSON = new JSONArray(newDataString);
                dataJSON = new JSONArray(mDataString);

                int len = newDataJSON.length();
                for (int i = 0; i < len; i++) {
                    dataJSON.put(newDataJSON.getJSONObject(i));
                }
                mDataString = dataJSON.toString();
                Log.d(TAG, "added data");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "new data");
            setDataString(newDataString);
        }
    }

    /**
     * Reloads on the main thread, where update() shows its progress dialog and the paging flags
     * live; the next result replaces the data. A screen stopped before it runs is left alone, as
     * the answer would reach it no more.
     */
    void reloadOnMainThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task, because the fragment may have stopped between
                // post and run.
                if (!EventBus.getDefault().isRegistered(BaseFragment.this)) return;
                mIsDataRefreshed = true;
                update();
            }
        });
    }

    void setDataString(String newDataString) {
        mDataString = newDataString;
    }

}
