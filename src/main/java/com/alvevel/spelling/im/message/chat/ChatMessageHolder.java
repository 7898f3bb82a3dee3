/*
 * Owns one chat message row. The constructor inflates the right-side layout for sent messages or
 * the left-side one otherwise, tags the view with the holder so the adapter can recover it from a
 * convertView, and hands the view and item to MessageItemController.create. bindItem repeats that
 * call with a new item on the same view, so the layout side is fixed at construction.
 */
package com.alvevel.spelling.im.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alvevel.spelling.R;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;
import com.alvevel.spelling.im.message.chat.controller.MessageItemController;

class ChatMessageHolder {
    private final Context context;
    private final ChatScene scene;
    private final View itemView;
    public ChatMessageHolder(Context context, ChatScene scene, ChatItem item) {
        this.context = context;
        this.scene = scene;
        if (item.message.isSent()) {
            itemView = LayoutInflater.from(context).inflate(R.layout.view_item_chat_message_right, null);
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.view_item_chat_message_left, null);
        }

        itemView.setTag(this);

        MessageItemController.create(context, scene, itemView, item);
    }

    public View getItemView() {
        return this.itemView;
    }

    public void bindItem(ChatItem item) {
        MessageItemController.create(context, this.scene, this.itemView, item);
    }

}
