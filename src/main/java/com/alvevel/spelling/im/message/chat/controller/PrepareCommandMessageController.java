/*
 * Controls prepare-lesson command rows: binding shows the command container and sets up its
 * button, and long presses on the container open the base edit sheet. A tap on the button records
 * the click through ClickTracker and parses the message content as JSON, printing the stack trace
 * if the content is malformed.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import com.alvevel.spelling.R;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepareCommandMessageController extends MessageItemController {
    private Button commandButton;

    public PrepareCommandMessageController(Context context, ChatScene chatScene, View itemView, ChatItem item) {
        super(context, chatScene, itemView, item);
    }

    @Override
    protected void bindSubViews() {
        super.bindSubViews();
        // This runs from the base constructor before this class's own body, so commandButton has
        // no initializer that could overwrite the lookup.
        commandButton = (Button) itemView.findViewById(R.id.btnPrepareCommand);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        commandContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        commandContainer.setVisibility(View.VISIBLE);
        // The listener is attached during binding, which runs after bindSubViews has found the
        // button.
        setupCommandButton();
    }

    private void setupCommandButton() {
        commandButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                try {
                    new JSONObject(message.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
