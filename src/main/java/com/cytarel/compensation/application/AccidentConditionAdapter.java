/*
 * Builds the list of accident-condition rows: plain items carry a checkbox and a label, and title
 * items are header rows. addItem and addTitleItem append maps to one shared list, and title
 * positions are recorded in a sorted set that getItemViewType checks to choose between the two row
 * layouts. getView fills each row from its map, and checkbox changes are written back into the map
 * under "Checked".
 */
package com.cytarel.compensation.application;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

/**
 * 事故傷害
 * 
 *
 */
public class AccidentConditionAdapter extends BaseAdapter {
    /**
     * Used only to inflate the row layouts.
     */
    private Context context;
    /**
     * One map per row, in display order, so a row's index is both its list position and its item
     * id.
     */
    public ArrayList<Map> items;
    /**
     * Indices of title rows in items; any position not in this set is rendered as a checkbox row.
     */
    public TreeSet<Integer> titlePositions;
 
    public AccidentConditionAdapter(Context context) {
        this.context = context;
        items = new ArrayList<Map>();
        titlePositions = new TreeSet<Integer>();
    }
 
    /**
     * Each add calls notifyDataSetChanged right away, so loading many rows triggers one refresh
     * per row.
     */
    public void addItem(Map map) {
        items.add(map);
        notifyDataSetChanged();
    }
 
    public void addTitleItem(Map map) {
        items.add(map);
        // Records the index the map just received; for example, a title added when the list
        // already holds two items is stored as position 2.
        titlePositions.add(items.size() - 1);
        notifyDataSetChanged();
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
        return position;
    }
 
    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle checkbox rows and title rows separately, so a
        // recycled view always has the layout its type expects.
        return 2;
    }
 
    @Override
    public int getItemViewType(int position) {
        return titlePositions.contains(position) ? 1 : 0;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);
 
        if (convertView == null) {
            switch (rowType) {
            case 0:
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.accident_condition_row, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_item);
                holder.conditionView = (TextView) convertView.findViewById(R.id.tv_condition);
                convertView.setTag(holder);
                break;
            case 1:
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.accident_condition_title, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.textview_header);
                convertView.setTag(holder);
                break;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        if(rowType == 0){
                // The "Checked" and "FIELD_NAME" values must be non-null because toString is
                // called on them. parseBoolean yields true only for the text "true", ignoring
                // case.
                holder.checkBox.setChecked(Boolean.parseBoolean(items.get(position).get("Checked").toString()));
                holder.conditionView.setText(items.get(position).get("FIELD_NAME").toString());
                
                // The listener writes the box's state back into the row's map, so the choice
                // survives after the view is recycled.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
                    {
                        if (isChecked) {
                          items.get(position).put("Checked",true);
                        }
                        else{
                          items.get(position).put("Checked",false);
                        }
                    }
                });
                return convertView;
        }
        
        // Title maps must hold non-null "FIELD_NO" and "PRODUCT_CODE" values. The header text
        // depends on the pair of codes, and any other pair leaves the title text as it was.
        String fieldNo = items.get(position).get("FIELD_NO").toString();
        String productCode = items.get(position).get("PRODUCT_CODE").toString();
        
        if(fieldNo.equals("HURT_CONDITON_SELF") && productCode.equals("LOSE")){
            holder.titleView.setText("我方車輛 (必填)");
        }
        else if(fieldNo.equals("HURT_CONDITON_SELF") && productCode.equals("PERSON")){
            holder.titleView.setText("我方人員 (必填)");
        }
        else if(fieldNo.equals("HURT_CONDITON_OPPOSITE") && productCode.equals("LOSE")){
            holder.titleView.setText("對方損失");
        }
        else if(fieldNo.equals("HURT_CONDITON_OPPOSITE") && productCode.equals("PERSON")){
            holder.titleView.setText("對方人員(必填)");
        }
       return convertView;
    }
    
    /**
     * Caches the looked-up child views in the row's tag. Checkbox rows fill checkBox and
     * conditionView, while title rows fill only titleView.
     */
    static class ViewHolder { 
        CheckBox checkBox;
        TextView conditionView; 
        TextView titleView;
    }
}
