/*
 * Binds list rows through SimpleAdapter, then shows each row's arrow image only when the row's
 * text04 view reads exactly "1". It also alternates the row backgrounds between two colors.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cytarel.main.R;

import java.util.List;
import java.util.Map;

/**
 * 
 * 檔名：ArrowAdapter 描述：繼承 SimpleAdapter，text04 為 "1" 時顯示箭頭，並交替各行背景色
 */
public class ArrowAdapter extends SimpleAdapter {
	/**
	 * Even positions get white and odd positions get a pale blue.
	 */
	private int[] stripeColors = new int[] { Color.WHITE,
			Color.argb(0xff, 230, 242, 255) };

	/**
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 * @param from
	 * @param to
	 */
	public ArrowAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	/**
	 * applyStripe View
	 * @param position
	 * @param view
	 * @return
	 */
	protected View applyStripe(int position, View view) {
		// The color cycles by position, so row 5 gets index 1 (pale blue).
		int colorIdx = position % stripeColors.length;
		view.setBackgroundColor(stripeColors[colorIdx]);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TextView text04 = (TextView) view.findViewById(R.id.text04);
		ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
		// The arrow stays INVISIBLE rather than GONE, so the row layout keeps its space either
		// way.
		arrow.setVisibility(text04.getText().equals("1") ? View.VISIBLE
				: View.INVISIBLE);

		return applyStripe(position, view);
	}
}
