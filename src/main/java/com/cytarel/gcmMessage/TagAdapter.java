/*
 * Backs the settings list with one row per TagInfo, in the order addTag received them. Nothing
 * removes or reorders rows. Root tags render as headers with an icon and sub-tags get a subscribe
 * toggle. Toggle clicks go through TagManager with this adapter as the callback, and onResult
 * writes the outcome into the matching TagInfo objects, which getView reads whenever a row is
 * rebound.
 */
package com.cytarel.gcmMessage;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.List;

import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.gson.model.TagInfo;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.tag.TagManager;
import tw.renrelin.gcmmodule.tag.TagSubscribeCallback;

/**
 * Holds tags in display order and turns toggle clicks into subscribe or unsubscribe calls. A
 * successful call stores the new state in the tag's isSubscribed, so a rebound row keeps it; a
 * failed call is only logged, so neither the toggle nor the tag's isSubscribed changes.
 */
public class TagAdapter extends BaseAdapter implements TagSubscribeCallback {

    private Context context = null;

    private List<TagInfo> tags = new ArrayList<>();

    public TagAdapter(Context context) {
        this.context = context;
    }

    /**
     * Both helpers pass this adapter as the callback, so every outcome, success or failure,
     * arrives in onResult.
     */
    private void subscribeTag(String tagId) {
        TagManager tagManager = TagManager.getInstance();
        tagManager.subscribe(context, tagId, this);
    }

    private void unsubscribeTag(String tagId) {
        TagManager tagManager = TagManager.getInstance();
        tagManager.unsubscribe(context, tagId, this);
    }

    public TagInfo getTag(int index) {
        return tags.get(index);
    }

    /**
     * Notifies after each tag, so a list filled one tag at a time redraws after every addition.
     */
    public void addTag(TagInfo tag) {
        this.tags.add(tag);
        this.notifyDataSetChanged();
    }

    /**
     * Updates every tag with a matching tagId, so duplicate ids change together. No
     * notifyDataSetChanged follows, so the stored state appears only when a row is next bound.
     */
    @Override
    public void onResult(ResultCode statusCode, String tagId, boolean isSubscribed, ReturnCodeResponse returnCodeResponse) {
        Log.d("onSendTagChange", "status code = " + statusCode + ", Tag = " + tagId);
        // Only returnCode "0000" means the server made the change, as GcmTool reads it.
        if (statusCode == ResultCode.REQUEST_SUCCESS && returnCodeResponse != null && "0000".equals(returnCodeResponse.returnCode))
            for (TagInfo tag : tags)
                if (tag.tagId.equals(tagId))
                    tag.isSubscribed = isSubscribed;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getTag(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        TagViewHolder viewHolder;
        // A new row is inflated and its three child views are cached in the tag; a recycled row
        // reuses that holder.
        if (view == null) {
            viewHolder = new TagViewHolder();
            view = LayoutInflater.from(context).inflate(
                    R.layout.msg_adapter_item, null);
            viewHolder.icon = (ImageView) view.findViewById(R.id.iv_icon);
            viewHolder.tagName = (TextView) view.findViewById(R.id.textview_tag);
            viewHolder.toggle = (ToggleButton) view.findViewById(R.id.toggleBtnNotification);

            view.setTag(viewHolder);
        } else
            viewHolder = (TagViewHolder) view.getTag();

        // Set from the stored isSubscribed on every bind, so a recycled row does not keep the
        // previous tag's checked state.
        viewHolder.toggle.setChecked(tags.get(position).isSubscribed);

        viewHolder.tagName.setText(tags.get(position).tagName);
        // A new listener is set on each bind and captures this position, so a recycled row acts on
        // its current tag. The click reads the toggle's state after it has flipped: checked
        // subscribes and unchecked unsubscribes.
        viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton toggle = (ToggleButton) v;
                if (toggle.isChecked())
                    subscribeTag(tags.get(position).tagId);
                else
                    unsubscribeTag(tags.get(position).tagId);
            }
        });

        // Root tags (parentId "-1") hide the toggle and show the icon; sub-tags show the toggle
        // and hide the icon.
        if (tags.get(position).parentId.equals("-1")) {
            viewHolder.toggle.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.toggle.setVisibility(View.VISIBLE);
            // INVISIBLE still reserves the icon's space in a sub-tag row, while the GONE toggle in
            // a root row takes no space.
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Caches the row's icon, name and toggle views, found once when the row is inflated.
     */
    public static class TagViewHolder {
        ImageView icon;
        TextView tagName;
        ToggleButton toggle;
    }
}
