/*
 * Controls group-share rows: binding makes the share container visible and looks up the avatar,
 * description, prompt and name views of the share layout. Long presses on the share container open
 * the base edit sheet, on top of the row and avatar handlers the base class sets.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import com.alvevel.spelling.R;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;

public class GroupShareMessageController extends MessageItemController {
    private PictureView groupAvatar;
    private TextView groupDesc;
    private TextView sharePrompt;
    private TextView nameText;

    public GroupShareMessageController(Context context, ChatScene chatScene, View itemView, ChatItem item) {
        super(context, chatScene, itemView, item);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        shareContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        shareContainer.setVisibility(View.VISIBLE);
        showGroupShare();
    }

    @Override
    protected void bindSubViews() {
        super.bindSubViews();
        // ShareMessageController looks up these same view ids. The fields carry no initializers
        // because this runs from the base constructor, before this class's own initialization.
        groupAvatar = (PictureView) itemView.findViewById(R.id.pvGroupAvatar);
        groupDesc = (TextView) itemView.findViewById(R.id.tvGroupDesc);
        sharePrompt = (TextView) itemView.findViewById(R.id.tvSharePrompt);
        nameText = (TextView) itemView.findViewById(R.id.tvName);
    }

    private void showGroupShare() {
    }
}
