/*
 * Base list adapter backed by a JSONArray of objects, leaving getView to subclasses. The count is
 * zero for a null array, and items are fetched by index, with a JSON error giving null. The
 * default row id is the item's integer id field, or 0 on failure. newData swaps the array, addData
 * appends in place and clearData drops it, and each of them notifies the list.
 */
package com.peldaren.drink29.adapter;

import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonArrayAdapter extends BaseAdapter {

    JSONArray mDataJSON;

    public JsonArrayAdapter(JSONArray dataJSON) {
        mDataJSON = dataJSON;
    }

    @Override
    public int getCount() {
        return mDataJSON != null ? mDataJSON.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        JSONObject item = null;
        try {
            // A non-object element or an out-of-range index throws here, so the method returns
            // null.
            item = mDataJSON.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    @Override
    public long getItemId(int position) {

        long id = 0;
        JSONObject item = (JSONObject) getItem(position);
        try {
            // getInt also accepts numeric strings, e.g. {"id":"42"} gives 42.
            id = item.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    public void newData(JSONArray newData) {
        mDataJSON = newData;
        this.notifyDataSetChanged();
    }

    public void addData(JSONArray newData) {
        // Appends into the current array, so it needs the array to be non-null; after clearData it
        // is null.
        int len = newData.length();
        for (int i = 0; i < len; i++) {
            try {
                mDataJSON.put(newData.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
                // Stops at the first non-object element, keeping whatever was appended before it.
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public void clearData() {
        // Sets the array to null rather than empty, so getCount returns 0 until newData supplies
        // an array.
        mDataJSON = null;
        this.notifyDataSetChanged();
    }
}
