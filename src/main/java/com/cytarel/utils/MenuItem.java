/*
 * Plain holder for one menu cell's data; the grid reads the title, the icon id and the listeners
 * through the getters.
 */
package com.cytarel.utils;

import android.view.View;

/**
 * One cell of the main menu grid (GridPageAdapter): title, icon and the cell's listeners.
 */
public class MenuItem {

	private String title;
	private int type;
	private int iconRes;
	/**
	 * Both listeners are only stored here; attaching them to a view is left to whoever reads them,
	 * and either may be null.
	 */
	private View.OnClickListener clickListener;
	private View.OnTouchListener touchListener;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Drawable id of the icon; the grid also uses it as the cell's view id and item id.
	 */
	public int getIconResId() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public View.OnTouchListener getTouchListener() {
		return touchListener;
	}

	public void setOnTouchListener(View.OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}
}
