/*
 * Country spinner rows from a JSON array of {id, name}. The row id is the country id (from
 * JsonArrayAdapter), and each row shows the name.
 */
package com.peldaren.drink29.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountrySpinnerAdapter extends JsonArrayAdapter {

    // The item's field each row shows.
    private final String mTextKey;

    public CountrySpinnerAdapter() {
        this("name");
    }

    CountrySpinnerAdapter(String textKey) {
        super(null);
        mTextKey = textKey;
    }

    public void setData(JSONArray data) {
        newData(data);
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
        JSONObject item = (JSONObject) getItem(position);
        ((TextView) convertView).setText(item.optString(mTextKey));
        return convertView;
    }
}
