/*
 * Splits one message list into public and personal lists and feeds whichever list showPublic
 * selects to a ListView. setMessages rebuilds both lists from scratch, so it replaces any earlier
 * contents, including messages added through addMessage. setShowPublic and addMessage change only
 * the selection or the visible list, then call notifyDataSetChanged so the view reads getCount and
 * getView again. Each row caches its views in a ViewHolder stored as the view tag.
 */
package com.cytarel.gcmMessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.List;

import tw.renrelin.gcmmodule.gson.model.MessageInfo;

public class MessageAdapter extends BaseAdapter {

    private Context context = null;
    private List<MessageInfo> messages;
    private List<MessageInfo> publicMessages = new ArrayList<>();
    private List<MessageInfo> personalMessages = new ArrayList<>();
    private boolean showPublic = true;

    /**
     * Returns the live list, not a copy, so anything added to the result (as addMessage does)
     * changes the adapter's contents directly.
     */
    private List<MessageInfo> currentMessages() {
        if (this.showPublic)
            return this.publicMessages;
        else
            return this.personalMessages;
    }


    /**
     * Indexes into the visible list only, so a position taken before a showPublic switch can point
     * at a different message or go out of bounds afterwards.
     */
    public MessageInfo getMessage(int index) {
        return this.currentMessages().get(index);
    }

    /**
     * The caller's list is kept as given, while both split lists are new objects. A null argument
     * is stored as an empty list, which leaves both sides empty.
     */
    public void setMessages(List<MessageInfo> messages) {
        this.messages = messages;

        this.personalMessages = new ArrayList<>();
        this.publicMessages = new ArrayList<>();
        if (this.messages == null) this.messages = new ArrayList<>();
        for (int i = 0; i < this.messages.size(); i++) {
            // Only the exact string "true" marks a message as personal. For example, values
            // "true", null and "yes" give one personal message and two public ones.
            String isPersonal = this.messages.get(i).isPersonal;
            if (isPersonal != null && isPersonal.equals("true"))
                this.personalMessages.add(this.messages.get(i));
            else
                this.publicMessages.add(this.messages.get(i));
        }

        this.notifyDataSetChanged();
    }

    /**
     * Adds only to the visible list.
     */
    public void addMessage(MessageInfo message) {
        // The message goes to whichever list showPublic points at, whatever the message's own
        // isPersonal says.
        this.currentMessages().add(message);
        this.notifyDataSetChanged();
    }

    /**
     * Nothing is re-split here; the flag only changes which of the two lists getCount and getView
     * read.
     */
    public void setShowPublic(boolean showPublic) {
        this.showPublic = showPublic;
        this.notifyDataSetChanged();
    }

    public boolean isShowPublic() {
        return this.showPublic;
    }

    public MessageAdapter(Context context) {
        this.context = context;

    }

    @Override
    public int getCount() {
        // The count follows the visible list, so switching showPublic changes the number of rows.
        if (this.currentMessages() != null)
            return this.currentMessages().size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // child views are looked up once and cached in the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(
                    R.layout.msg_list_adapter_item, null);
            viewHolder.icon = (ImageView) view.findViewById(R.id.iv_notify);
            viewHolder.title = (TextView) view.findViewById(R.id.textview_title);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The position must be below getCount for the current showPublic, because this reads from
        // the visible list.
        MessageInfo message = this.currentMessages().get(position);
        // Writing the comparison as "true".equals treats a null isPersonal as public, which
        // matches the split in setMessages.
        if ("true".equals(message.isPersonal))
            viewHolder.title.setText(message.personalTitle);
        else
            viewHolder.title.setText(message.pushTitle);
        // The unread icon shows only while readDateTime is null or blank, as MessageHome counts
        // it; MessageMainPage sets "0" on click to hide it.
        if (message.readDateTime == null || "".equals(message.readDateTime.trim()))
            viewHolder.icon.setVisibility(View.VISIBLE);
        else
            viewHolder.icon.setVisibility(View.INVISIBLE);

        return view;
    }


    /**
     * Holds the two child views found when a row is inflated, so a recycled row does not search
     * for them again.
     */
    public static class ViewHolder {
        ImageView icon;
        TextView title;
    }

}
