/*
 * Lists activity-log entries from a JSON array. Each row shows the entry's log text and a time
 * label that Utility computes from its created value. Only the first row shows an underlined
 * ACTIVITY LOG heading. Row ids are the company_id found inside each entry's extra object, not the
 * entry's own id.
 */
package com.peldaren.drink29.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogListAdapter extends JsonArrayAdapter {

    public static final String TAG = ActivityLogListAdapter.class.getSimpleName();

    public ActivityLogListAdapter(JSONArray dataJSON) {
        super(dataJSON);
    }

    @Override
    public long getItemId(int position) {

        // Stays 0 when extra or company_id is missing, after printing the trace.
        long id = 0;
        JSONObject item = (JSONObject) getItem(position);
        try {
            JSONObject extra = item.getJSONObject("extra");
            id = extra.getInt("company_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context ctx = parent.getContext();
        // Inflates and attaches a holder only for new rows; recycled rows reuse the holder stored
        // in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.activity_log_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Hides the heading first, because a recycled row that was once row 0 would otherwise keep
        // showing it.
        viewHolder.headingTextView.setVisibility(View.GONE);
        if (position == 0) {
            viewHolder.headingTextView.setVisibility(View.VISIBLE);
            // OR-ing in the underline flag keeps the paint flags already set on the view.
            viewHolder.headingTextView.setPaintFlags(viewHolder.headingTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.headingTextView.setText("ACTIVITY LOG");
        }

        // A missing log or created field prints the trace and leaves the row's previous texts in
        // place.
        try {
            JSONObject logJson = (JSONObject) getItem(position);
            String logText = logJson.getString("log");
            String timeStamp = logJson.getString("created");
            viewHolder.logTextView.setText(logText);
            viewHolder.timeTextView.setText(Utility.calculateDaysDifference(timeStamp));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches the view lookups so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        View parentView;
        TextView headingTextView;
        TextView logTextView;
        TextView timeTextView;
        public ViewHolder(View view) {
            parentView = view;
            headingTextView = (TextView) view.findViewById(R.id.log_heading_textview);
            logTextView = (TextView) view.findViewById(R.id.log_textview);
            timeTextView = (TextView) view.findViewById(R.id.log_time_textview);
        }
    }
}
