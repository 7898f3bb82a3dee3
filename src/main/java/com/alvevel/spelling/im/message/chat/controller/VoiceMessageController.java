/*
 * Binds a voice chat row and drives playback of voice messages one after another over EventBus. On
 * bind it shows or hides the unread icon, parses the message's display text as media JSON for the
 * voice view, and sets a play listener. Starting playback marks the message read, saves it and
 * hides the icon; stopping a message that was unread before posts a voice-end event. A next-voice
 * event naming this exact message plays it if unread, or posts the end event at once if already
 * read. The controller registers on EventBus when built and unregisters on the adapter dump event.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.web.MediaInfo;
import cn.weldalor.chat.ChatMessage2;

import com.alvevel.spelling.R;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter;
import com.alvevel.spelling.im.message.chat.ChatMessageList;
import com.alvevel.spelling.im.report.ui.ReportActivity;
import com.alvevel.spelling.util.voice.VoicePlayAction;
import com.alvevel.spelling.util.voice.VoicePlayerActionListener;
import com.alvevel.spelling.util.voice.VoiceMessageView;
import com.alvevel.spelling.util.voice.VoiceTag;
import com.obvalia.utils.EnumHolder;

import java.util.ArrayList;

public class VoiceMessageController extends MessageItemController {
    private VoiceMessageView voiceView;
    private ImageView readIcon;

    public VoiceMessageController(Context context, ChatMessageAdapter.ChatScene chatScene, View itemView, ChatMessageList.ChatItem item) {
        super(context,chatScene,itemView,item);
        // Registration is checked first because greenrobot EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void bindListeners(){
        super.bindListeners();
        voiceView.setOnLongClickListener(this);
    }

    /**
     * With greenrobot EventBus this method name gets events on the main thread, so the views can
     * be touched here directly.
     */
    public void onEventMainThread(EnumHolder enumHolder) {
        if (ChatMessageAdapter.ChatEvent.kEventVoiceMessageNext == enumHolder.getType()) {
            if (enumHolder.getValue() != null && enumHolder.getValue() instanceof ChatMessage2) {
                // Compared by identity, so only the controller bound to this very message object
                // reacts; other rows ignore the event.
                if ((ChatMessage2) enumHolder.getValue() == message) {
                    // A message already heard is not played again; posting the end event right
                    // away passes the turn on as if it had finished.
                    if (message.isVoiceRead()) {
                        EnumHolder holder = new EnumHolder(ChatMessageAdapter.ChatEvent.kEventVoiceMessageEnd);
                        holder.setValue(message);
                        EventBus.getDefault().post(holder);
                    } else if (!voiceView.isPlayingThis()) {
                        voiceView.togglePlay();
                    }
                }
            }
        } else if (ChatMessageAdapter.ChatEvent.kEventDumpAdapter == enumHolder.getType()) {
            // After the adapter is dumped the controller no longer gets events, which also stops
            // it from keeping itself alive through the bus.
            if (EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override
    protected void bindContent(){
        voiceContainer.setVisibility(View.VISIBLE);
        findViews();
    }

    @Override
    protected void bindSubViews(){
        super.bindSubViews();
        this.readIcon = itemView.findViewById(R.id.imvVoiceRead);
        this.voiceView = itemView.findViewById(R.id.voiceMessageView);
    }

    @Override
    void addTrailingEditItems(ArrayList<XCEditSheet.SheetItem> items) {
        if (!isSelf) {
            // 8: report
            items.add(new XCEditSheet.SheetItem(
                    8, context.getString(R.string.chat_report)));
        }
    }

    @Override
    void onEditItemSelected(int id) {
        if (id == 8) {
            ReportActivity.start(context, message.getMsgId());
        }
    }

    private void findViews() {
        if (message.isVoiceRead()) {
            readIcon.setVisibility(View.GONE);
        } else {
            readIcon.setVisibility(View.VISIBLE);
        }
        // The display text of a voice message is JSON giving the audio URL and duration.
        MediaInfo mediaInfo = new MediaInfo().parseJson(message.getDisplayText());
        voiceView.bindData(mediaInfo.getUrl(), mediaInfo.getDuration());
        voiceView.setOnVoicePlayerActionListener(new VoicePlayerActionListener() {
            // Starts as true so a stop with no start first posts nothing.
            private boolean wasRead = true;

            @Override
            public void onVoicePlayAction(VoiceTag voiceTag, VoicePlayAction voicePlayAction) {
                ChatMessage2 message = VoiceMessageController.this.message;
                if (voicePlayAction == VoicePlayAction.kStart) {
                    // The read state is taken before marking, so the stop branch knows whether
                    // this play was the first; e.g. an unread message gives false here and its
                    // stop posts the end event, while replaying a heard message gives true and
                    // posts nothing.
                    wasRead = message.isVoiceRead();
                    message.markVoiceRead();
                    // Saved at once so the read state lasts beyond this row.
                    message.save(context);
                    readIcon.setVisibility(View.GONE);
                } else if (voicePlayAction == VoicePlayAction.kStop) {
                    if (!wasRead) {
                        EnumHolder enumHolder = new EnumHolder(ChatMessageAdapter.ChatEvent.kEventVoiceMessageEnd);
                        enumHolder.setValue(message);
                        EventBus.getDefault().post(enumHolder);
                    }
                }
            }
        });
    }

}
