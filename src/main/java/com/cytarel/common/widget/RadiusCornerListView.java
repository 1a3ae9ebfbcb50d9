/*
 * A ListView that draws itself on a white rounded rectangle with a thin gray border. Every
 * constructor applies the same background and padding.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 
 * 檔名：RadiusCornerListView.java 描述：繼承 ListView ，以圓角背景顯示列表。
 */
public class RadiusCornerListView extends ListView {
	/**
	 * 
	 * @param context
	 */
	public RadiusCornerListView(Context context) {
		super(context);
		applyRoundedBackground();
	}
	/**
	 * 
	 * @param context
	 * @param attrs
	 */
	public RadiusCornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyRoundedBackground();
	}
	/**
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public RadiusCornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyRoundedBackground();
	}
	/**
	 * 套用圓角背景
	 */
	private void applyRoundedBackground() {
		background = new GradientDrawable();
		// Corners are rounded with a 10 px radius and a 1 px gray stroke.
		background.setCornerRadius(10);
		background.setColor(Color.WHITE);
		background.setStroke(1, Color.GRAY);
		setBackgroundDrawable(background);
		// The cache hint matches the white fill, so rows drawn while scrolling blend with the
		// background.
		setCacheColorHint(Color.WHITE);
		// The 13 px vertical padding keeps the first and last rows clear of the rounded corners.
		setPadding(2, 13, 2, 13);
	}
	private GradientDrawable background;
}
