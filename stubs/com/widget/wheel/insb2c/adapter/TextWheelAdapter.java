// Stand-in for the wheel picker's array adapter TextWheelAdapter (com.widget.wheel.insb2c.adapter): one item per
// string of the array; null past either end.
package com.widget.wheel.insb2c.adapter;

import android.content.Context;

import com.widget.wheel.insb2c.adapters.AbstractWheelTextAdapter;

public class TextWheelAdapter extends AbstractWheelTextAdapter {

	private final String[] items;

	public TextWheelAdapter(Context context, String[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		return index >= 0 && index < items.length ? items[index] : null;
	}
}
