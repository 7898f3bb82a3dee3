package com.alvevel.spelling.im.message.chat;

import android.os.Handler;

import cn.cydevex.pagedlist.ObservableList;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.MessageType;

import com.alvevel.spelling.util.request.ApiRequest;
import com.obvalia.utils.TimeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Flattens a ChatSession into display rows, adding time rows, and rebuilds them on every session
 * change. Its ApiRequest side parses nothing and has no path.
 */
public class ChatMessageList extends ApiRequest implements ObservableList.Observer2 {

    public enum ChatItemType {
        kTime,
        kTip,
        kMessageSend,
        kMessageReceived,
        kRedPaperNotice,
    }

    public static class ChatItem {
        public ChatItemType type;
        public ChatMessage2 message;
        public String text;
    }

    private final ChatSession messages;
    private final boolean fromHistory;
    private long cutoffTime;

    private final ArrayList<ChatItem> items2 = new ArrayList<ChatItem>();

    protected ChatItem parseItem2(JSONObject json) {
        return null;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    public ChatMessageList(ChatSession messages, boolean fromHistory) {
        this.messages = messages;
        this.fromHistory = fromHistory;
        this.cutoffTime = 0;

        // The observer stays registered until detach is called.
        this.messages.addObserver(this);
        rebuildItems();
    }

    public void detach() {
        this.messages.removeObserver(this);
    }

    private void initCutoffTime() {
        // This runs once. A nonzero cutoff is never recomputed, and history lists keep cutoff 0.
        if (fromHistory || cutoffTime != 0) {
            return;
        }

        if (messages.getCount() > 0) {
            // Only show messages newer than the latest one present now.
            cutoffTime = messages.getMessage(messages.getCount() - 1).getCreateTime();
        } else {
            // No messages yet: every later message gets shown.
            cutoffTime = 1;
        }
    }

    private void rebuildItems() {
        items2.clear();
        initCutoffTime();

        // lastTime starts at 0, so the first shown message always gets a time row. For example,
        // messages 360000 ms apart exceed 300000 ms and get a second time row.
        long lastTime = 0;
        for (int i = 0; i < messages.getCount(); ++i) {
            final ChatMessage2 message = messages.getMessage(i);
            // The message that set the cutoff is itself skipped.
            if (message.getCreateTime() <= cutoffTime) {
                continue;
            }
            // Insert a time item when more than 5 minutes passed since the previous message.
            if (Math.abs(message.getCreateTime() - lastTime) > 5 * 60 * 1000) {
                ChatItem timeItem = new ChatItem();
                timeItem.type = ChatItemType.kTime;
                timeItem.text = TimeUtils.formatSmartTime(message.getCreateTime());
                items2.add(timeItem);
            }
            lastTime = message.getCreateTime();

            ChatItem item = new ChatItem();
            if (message.getMessageType() == MessageType.kTip) {
                item.type = ChatItemType.kTip;
                item.text = message.getDisplayText();
            } else if (message.getMessageType() == MessageType.kShellRedPagerNotice) {
                item.type = ChatItemType.kRedPaperNotice;
                item.message = message;
            } else {
                item.type = message.isSent() ? ChatItemType.kMessageSend : ChatItemType.kMessageReceived;
                item.message = message;
            }
            items2.add(item);
        }

        notifyDataChanged();
    }

    /**
     * Searches from the end, so the newest matching row wins. Returns -1 if no row matches. Time
     * and tip rows have no message and are skipped.
     */
    public int indexOfMessage(ChatMessage2 message) {
        for (int i = items2.size() - 1; i >= 0; --i) {
            ChatItem item = items2.get(i);
            if (item.message == null) {
                continue;
            }

            if (item.message == message) {
                return i;
            }

            // Match the server id if it is a received message.
            if (!item.message.isSent() && item.message.getMsgId() == message.getMsgId()) {
                return i;
            }

            // Match the local id if it is a sent message.
            if (item.message.isSent() && item.message.getLocalId() == message.getLocalId()) {
                return i;
            }
        }

        return -1;
    }

    public boolean tryScrollToBottom() {
        boolean requested = false;
        // This posts only for history lists and only when applyRemovals returns true. new
        // Handler() needs a Looper on the calling thread, such as the main thread.
        if (messages.applyRemovals() && fromHistory) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    messages.loadMore();
                }
            });
            requested = true;
        }
        return requested;
    }


    @Override
    public int getCount() {
        return items2.size();
    }

    public ChatItem getItem2(int index) {
        return items2.get(index);
    }

    @Override
    public Object getItem(int position) {
        return getItem2(position);
    }

    @Override
    public void onChanged2() {
        // Every session change rebuilds all rows from scratch and notifies observers.
        rebuildItems();
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseItem2(jsonObject);
    }
}
