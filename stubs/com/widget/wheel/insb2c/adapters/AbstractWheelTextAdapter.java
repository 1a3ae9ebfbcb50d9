// Stand-in for the wheel picker's AbstractWheelTextAdapter (android-wheel API under com.widget.wheel.insb2c):
// subclasses give the item count and each item's text; getItem makes the TextView a WheelView draws for an item.
package com.widget.wheel.insb2c.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	protected Context context;
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** Text size in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/**
	 * Builds a view for any index; the real adapter returns null outside 0 to getItemsCount() - 1.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(getItemText(index));
		view.setTextSize(textSize);
		view.setTextColor(0xFF101010);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine();
		return view;
	}
}
