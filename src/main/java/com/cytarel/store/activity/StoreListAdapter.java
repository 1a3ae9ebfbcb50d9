/*
 * Backs a list of map rows with its own List<Map> and gives the base StripedAdapter a null data
 * set. Count, items and ids all come from that list, and the item id is just the position.
 */
package com.cytarel.store.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.widget.StripedAdapter;
import com.cytarel.main.R;

import java.util.List;
import java.util.Map;

public class StoreListAdapter extends StripedAdapter {

	private final int defaultLayout = R.layout.list_item_selected_01; 

	private List<Map> items;

	private BaseDetailActivity context;

	private int layoutRes = R.layout.list_item_selected_01;

	private String[] fromKeys;

	private int[] toViewIds;

	public StoreListAdapter(BaseDetailActivity context, List<Map> items,
			int layoutResId, String[] fromKeys, int[] toViewIds) {
		super(context, null, layoutResId, fromKeys, toViewIds);
		this.context = context;
		this.items = items;
		this.layoutRes = layoutResId;
		this.fromKeys = fromKeys;
		this.toViewIds = toViewIds;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given, otherwise inflates layoutRes with no parent.
		// For each index i, the value under fromKeys[i] goes into the TextView with id
		// toViewIds[i], so fromKeys needs at least as many entries as toViewIds. A missing value
		// shows as empty text, and the filled row passes through applyStripe before it is
		// returned.
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutRes, null);
		}

		Map item = items.get(position);
		for (int i = 0; i < toViewIds.length; i++) {
			TextView itemView = (TextView) row.findViewById(toViewIds[i]);
			Object value = item.get(fromKeys[i]);
			itemView.setText(value != null ? value.toString() : "");
		}
		return applyStripe(position, row);
	}

}
