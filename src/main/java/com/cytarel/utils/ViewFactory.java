/*
 * Builds simple views in code: horizontal rows, styled text views, weighted layout params and 1 px
 * dividers. All of them use LinearLayout params, so they fit into the rows made here.
 */
package com.cytarel.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewFactory {

	/**
	 * 文字樣式：顏色、大小（sp）、對齊
	 */
	public static class TextStyle {
		private int textColor = Color.BLACK;
		/**
		 * Passed to setTextSize(float), which treats it as sp.
		 */
		private float textSize = 15;
		/**
		 * A fresh TextStyle gives black, 15 sp, left-aligned text.
		 */
		private int gravity = Gravity.LEFT;

		public void setTextColor(int textColor) {
			this.textColor = textColor;
		}

		public void setTextSize(float textSize) {
			this.textSize = textSize;
		}

		public void setGravity(int gravity) {
			this.gravity = gravity;
		}
	}

	/**
	 * 水平排列的一列
	 */
	public static LinearLayout createRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	public static TextView createTextView(Context context, String text, TextStyle style) {
		TextView textView = new TextView(context);
		textView.setText(text);
		// The style is copied field by field at creation, so changing the TextStyle later does not
		// affect views already made.
		textView.setTextColor(style.textColor);
		textView.setTextSize(style.textSize);
		textView.setGravity(style.gravity);
		return textView;
	}

	/**
	 * 寬度 FILL_PARENT 加權重：權重越大分到的寬度越小
	 */
	public static ViewGroup.LayoutParams createWeightParams(float weight) {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, weight);
	}

	/**
	 * 1 px 高的黑色分隔線
	 */
	public static View createBlackDivider(Context context) {
		View divider = new View(context);
		divider.setBackgroundColor(Color.BLACK);
		// The height of 1 is in pixels, not dp, so the line is one pixel thick on every density.
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		return divider;
	}
}
