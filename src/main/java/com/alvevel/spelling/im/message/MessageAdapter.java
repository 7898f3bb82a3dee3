/*
 * Feeds chat summaries from an ObservableList into a list view, building each row through a
 * MessageItemHolder that is cached on the row view and reused. When the list is the ChatManager
 * itself, the adapter registers as its observer and keeps it, so newView can place the pinned-row
 * divider and notifyObservers can unregister.
 */
package com.alvevel.spelling.im.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.ui.DataAdapter;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;

import com.alvevel.spelling.app.AppServices;

import java.util.ArrayList;

class MessageAdapter extends DataAdapter<ChatMessage> {
    private ChatManager messageManager;

    public MessageAdapter(Context context, ObservableList<? extends ChatMessage> observableList) {
        super(context, observableList);
        if (observableList instanceof ChatManager) {
            messageManager = (ChatManager) observableList;
            messageManager.addObserver(this);
        }
        getUnreadIds();
    }

    /**
     * Returns the chat ids of items whose group reports isGroupType, in list order; an id appears
     * once per matching item.
     */
    private ArrayList<Long> getUnreadIds() {
        ArrayList<Long> longList = new ArrayList<>();
        for (int idx = 0; idx < getCount(); ++idx) {
            ChatMessage message = (ChatMessage) getItem(idx);
            if (AppServices.getGroupManager().getGroup(message.getChatId()).isGroupType()) {
                longList.add(message.getChatId());
            }
        }
        return longList;
    }

    @Override
    protected View newView(int position, View convertView, ViewGroup parent) {
        MessageItemHolder holder;
        if (convertView != null) {
            holder = (MessageItemHolder) convertView.getTag();
        } else {
            holder = new MessageItemHolder(context, title, subtitle);
        }
        // The divider goes under the last pinned row unless that row ends the list: with 3 pinned
        // of 10, only position 2 gets it; with 0 pinned, position -1 never matches.
        boolean hasDivider = position == messageManager.getTopCount() - 1
                && position != messageManager.getCount() - 1;
        holder.bind((ChatMessage) getItem(position), hasDivider);
        return holder.getItemView();
    }

    public void notifyObservers() {
        if (messageManager != null) {
            messageManager.removeObserver(this);
        }
    }
}
