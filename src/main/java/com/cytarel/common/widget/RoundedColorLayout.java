/*
 * A LinearLayout on a rounded, gray-bordered background whose fill color can be changed; it starts
 * white.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

/**
 * 
 * 檔名：RoundedColorLayout.java 描述：繼承 LinearLayout，以可設定顏色的圓角背景顯示。
 */
public class RoundedColorLayout extends LinearLayout {
	private final int emptyColor = Color.WHITE;
	private GradientDrawable background;

	private int color = Color.WHITE;

	/**
	 * 建構子
	 * @param context
	 */
	public RoundedColorLayout(Context context) {
		super(context);
		setupView();
	}

	/**
	 * 
	 * setupView void
	 */
	private void setupView() {
		setPadding(2, 13, 2, 13);
		applyBackground();
	}

	/**
	 * applyBackground()
	 */
	private void applyBackground() {
		background = new GradientDrawable();
		background.setCornerRadius(5);
		background.setColor(color);
		background.setStroke(1, Color.GRAY);
		setBackgroundDrawable(background);
	}

	/**
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		// The background is rebuilt, not edited, so a new color also replaces the previous
		// drawable.
		this.color = color;
		applyBackground();

	}
}
