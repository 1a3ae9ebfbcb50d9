/*
 * Binds rows through SimpleAdapter and paints each row's background in one of two alternating
 * colors, chosen by position.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 
 * 檔名：StripedAdapter.java
 * 描述：繼承 SimpleAdapter
 *         列表各行交替使用兩種背景色
 */
public class StripedAdapter extends SimpleAdapter {
    /**
     * Even rows are white and odd rows pale blue.
     */
    private int[] stripeColors = new int[] { Color.WHITE, Color.argb(0xff, 230, 242, 255) };
    private boolean colorsEnabled = false;

    /**
     * 建構子
     * @param context
     * @param data
     * @param resource
     * @param from
     * @param to
     */
    public StripedAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
    
    protected View applyStripe(int position, View view) {
        // Row 3 gives 3 % 2 = 1, so it is pale blue.
        int colorIdx = position % stripeColors.length;
        view.setBackgroundColor(stripeColors[colorIdx]);
        return view;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The color is set on every call, so a recycled row always gets the color of its new
        // position.
        View view = super.getView(position, convertView, parent);
        return applyStripe(position, view);
    }
}
