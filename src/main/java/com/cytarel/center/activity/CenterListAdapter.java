/*
 * Binds a list of maps to list rows: each row uses the given layout and writes the value under
 * keys[i] into the TextView with id viewIds[i]. Count, items and ids come from the list held here,
 * not from the data passed to the superclass, and each finished row goes through applyStripe with
 * its position.
 */
package com.cytarel.center.activity;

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

public class CenterListAdapter extends StripedAdapter
{
    private BaseDetailActivity activity;
    private final int defaultLayoutId = R.layout.list_item_selected_01;
    private int layoutId = R.layout.list_item_selected_01;
    private List<Map> items;
    /**
     * Parallel to viewIds: keys must have at least as many entries as viewIds, because getView
     * indexes both with the same i.
     */
    private String[] keys;
    private int[] viewIds;

    public CenterListAdapter(BaseDetailActivity activity, List<Map> items, int layoutId, String[] keys,
            int[] viewIds)
    {
        super(activity, null, layoutId, keys, viewIds);
        this.activity = activity;
        this.items = items;
        this.layoutId = layoutId;
        this.keys = keys;
        this.viewIds = viewIds;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is and only a fresh one is inflated; every text view is
        // overwritten below, so no stale text stays.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }
        Map item = items.get(position);
        for (int i = 0; i < viewIds.length; i++)
        {
            TextView text = (TextView) convertView.findViewById(viewIds[i]);
            Object value = item.get(keys[i]);
            // A missing or null value shows as empty text rather than the word null.
            text.setText(value != null ? value.toString() : "");
        }
        return applyStripe(position, convertView);
    }
}
