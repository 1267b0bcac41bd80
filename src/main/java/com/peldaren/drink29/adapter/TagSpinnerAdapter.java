/*
 * Tag spinner rows from a JSON array of {id, tag}; each row shows the tag, and getTag gives the
 * tag text of a position.
 */
package com.peldaren.drink29.adapter;

import org.json.JSONObject;

public class TagSpinnerAdapter extends CountrySpinnerAdapter {

    public TagSpinnerAdapter() {
        super("tag");
    }

    public String getTag(int position) {
        JSONObject item = (JSONObject) getItem(position);
        return item.optString("tag");
    }
}
