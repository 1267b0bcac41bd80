/*
 * Tag spinner rows from a JSON array of {id, tag}; each row shows the tag, and getTag gives the
 * tag text of a position.
 */
package com.peldaren.drink29.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagSpinnerAdapter extends JsonArrayAdapter {

    public TagSpinnerAdapter() {
        super(null);
    }

    public void setData(JSONArray data) {
        mDataJSON = data;
        notifyDataSetChanged();
    }

    public String getTag(int position) {
        JSONObject item = (JSONObject) getItem(position);
        return item.optString("tag");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View getRow(int position, View convertView, ViewGroup parent, int layout) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView).setText(getTag(position));
        return convertView;
    }
}
