/*
 * Feeds chat items into list rows, one row layout per ChatItemType. getItemViewType returns the
 * type's ordinal and getViewTypeCount the number of types, so a recycled convertView always comes
 * from an item of the same type, and its tag holds the matching holder class. newView either
 * reuses that holder or builds a new one, then binds the current item. Time and tip items share
 * TimeItemHolder, sent and received messages share ChatMessageHolder, and notices use
 * ShellpaperNoticeItemHolder.
 */
package com.alvevel.spelling.im.message.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.ui.DataAdapter;

import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItemType;

public class ChatMessageAdapter extends DataAdapter<ChatItem> {
    public enum ChatEvent {
        kEventVoiceMessageEnd,
        kEventVoiceMessageNext,
        kEventDumpAdapter,
    }

    public enum ChatScene {
        kInChat,
        kInCall,
    }
    /**
     * Passed to every ChatMessageHolder this adapter creates.
     */
    private final ChatScene scene;
    private View.OnTouchListener touchListener;


    public ChatMessageAdapter(Context context, ObservableList<? extends ChatItem> dataSource, ChatScene scene) {
        super(context, dataSource);
        this.scene = scene;
    }

    @Override
    public int getViewTypeCount() {
        return ChatItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return dataSource.getItem(position).type.ordinal();
    }

    @Override
    protected View newView(int position, View convertView, ViewGroup parent) {
        View itemView = null;
        ChatItem item = dataSource.getItem(position);
        if (ChatItemType.kTime == item.type || ChatItemType.kTip == item.type) {
            TimeItemHolder itemHolder = null;
            if (null != convertView) {
                itemHolder = (TimeItemHolder)convertView.getTag();
            } else {
                itemHolder = new TimeItemHolder(context);
            }

            itemHolder.setTime(item.text);
            itemView = itemHolder.getItemView();
        } else if (ChatItemType.kMessageSend == item.type || ChatItemType.kMessageReceived == item.type) {
            ChatMessageHolder itemHolder = null;
            if (null != convertView) {
                // Send and receive are separate view types, so a reused holder's left or right
                // layout, chosen from the isSent of the item it was built for, still matches this
                // item.
                itemHolder = (ChatMessageHolder)convertView.getTag();
            } else {
                itemHolder = new ChatMessageHolder(context, scene, item);
                // The listener is attached only when a row is first created, so setTouchListener
                // must be called before rows are built; recycled rows keep whatever listener they
                // got, including null.
                itemHolder.getItemView().setOnTouchListener(touchListener);
            }
            itemHolder.bindItem(item);
            itemView = itemHolder.getItemView();

        } else if (ChatItemType.kRedPaperNotice == item.type) {
            ShellpaperNoticeItemHolder itemHolder;
            if (null != convertView) {
                itemHolder = (ShellpaperNoticeItemHolder)convertView.getTag();
            } else {
                itemHolder = new ShellpaperNoticeItemHolder(context, parent);
            }
            itemHolder.bindItem(item);
            itemView = itemHolder.getItemView();
        }

        return itemView;
    }


    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public void onChanged2() {
        super.onChanged2();

    }
}
