/*
 * Supplies the navigation drawer's rows from a list of title strings. Each row shows its title,
 * except the last position, which hides the title block and shows the uber view instead.
 */
package com.peldaren.drink29.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldaren.drink29.R;

import java.util.ArrayList;

public class LeftDrawerAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> navigationTitle;

	public LeftDrawerAdapter(Activity activity, ArrayList<String> navigationTitle) {
		super();
		this.activity = activity;
		this.navigationTitle = navigationTitle;
	}

	@Override
	public int getCount() {
		return navigationTitle.size();
	}

	@Override
	public Object getItem(int position) {
		return navigationTitle.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates without a parent only when no recycled view is offered; a recycled view is
		// reused as is.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.navig_drawer_item, null);
		}

		// With five titles, position 4 is the last, so it shows the uber view. Both branches set
		// both visibilities, so a recycled row never keeps the previous row's state.
		if (position == navigationTitle.size() - 1) {
			convertView.findViewById(R.id.navig_item_title_parent).setVisibility(View.GONE);
			convertView.findViewById(R.id.uber).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.navig_item_title_parent).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.uber).setVisibility(View.GONE);
			((TextView) convertView.findViewById(R.id.navig_item_title)).setText(navigationTitle.get(position));
		}

		return convertView;
	}

}
