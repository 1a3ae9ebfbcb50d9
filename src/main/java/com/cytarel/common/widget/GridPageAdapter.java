/*
 * Shows one page of a MenuItem list as grid cells, each a vertical icon-above-title view. The page
 * is chosen by the index passed to the constructor, which copies at most nine items. Icon size
 * steps with the given screen width. Each cell carries its item's click and touch listeners.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytarel.utils.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 檔名：GridPageAdapter.java 描述：繼承 BaseAdapter，呈現 MenuItem 的圖示與標題。
 * 每頁 9 個項目，第 index 頁取第 index * 9 到 (index + 1) * 9 - 1 個項目。
 */
public class GridPageAdapter extends BaseAdapter {

	private int screenWidth;

	private Context context;
	private List<MenuItem> items;

	/**
	 * 
	 * @param context
	 * @param items
	 * @param screenWidth
	 * @param index
	 */
	public GridPageAdapter(Context context, List<MenuItem> items,
			int screenWidth, int index) {
		this.context = context;
		this.screenWidth = screenWidth;

		this.items = new ArrayList<MenuItem>();
		// Page index 2 copies items 18 to 26. The last page may hold fewer, and an index past the
		// end leaves the adapter empty.
		for (int i = index * 9; i < (index + 1) * 9 && i < items.size(); i++) {
			this.items.add(items.get(i));
		}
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
		// The icon resource id doubles as the row id and as the cell's view id.
		return items.get(position).getIconResId();
	}

	@Override
	public View getView(int position, final View view, ViewGroup parent) {
		
		MenuItem item = items.get(position);
		// A new cell is built on every call; the passed-in view is not reused.
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		ImageView imageview = new ImageView(context);
		imageview.setImageResource(item.getIconResId());

		TextView toptext = new TextView(context);
		toptext.setText(item.getTitle());
		toptext.setTextSize(18);
		toptext.setTextColor(Color.GRAY);
		toptext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		container.setId(item.getIconResId());

		// Icon sizes by width: 240–320 gives 80x80, 321–539 gives 139x109, 540 and up gives
		// 185x145, below 240 gives 50x50, and 0 falls back to 139x109.
		if (screenWidth != 0) {
			if (screenWidth >= 240 && screenWidth <= 320) {
				container.addView(imageview, 80, 80);
			} else if (screenWidth > 240) {
				if (screenWidth >= 540) {
					container.addView(imageview, 185, 145);
				} else {
					container.addView(imageview, 139, 109);
				}
			} else {
				container.addView(imageview, 50, 50);
			}
		} else {
			container.addView(imageview, 139, 109);

		}

		container.addView(toptext);
		container.setHorizontalGravity(Gravity.CENTER);
		container.setOnClickListener(item.getClickListener());
		container.setOnTouchListener(item.getTouchListener());

		return container;
	}
}
