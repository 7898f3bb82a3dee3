/*
 * Conversation-list entry for notices that keeps the latest notice as a ChatMessage2 and derives
 * its title, icon, preview text and unread count from that message's type. Messages that
 * NoticeManager accepts share NoticeManager's unread counter. Followed-podcast messages show the
 * sender's picture and title. toJson embeds the message so the JSON constructor can restore it.
 */
package cn.weldalor.chat.notice;

import android.content.Context;

import cn.weldalor.resources.ResourceIds;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.weldalor.notice.NoticeManager;

import com.obvalia.image.Picture;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeMessage extends ChatMessage {

    private ChatMessage2 noticeMessage;

    public NoticeMessage(JSONObject object) {
        super(ChatType.kNotice, object);
        noticeMessage = new ChatMessage2(getChatType()).fillFromJson(object.optJSONObject("message"));
    }

    public NoticeMessage(Context context, ChatMessage2 message) {
        super(context, message);
        chatType = ChatType.kNotice;
        noticeMessage = message;
    }

    public NoticeMessage(Context context) {
        // Builds a pinned placeholder of the followed-podcast kind under a fixed id, with default
        // text and an empty embedded message of the same type.
        messageId = -10001;
        chatType = ChatType.kNotice;
        messageType = MessageType.kFollowedPodcastMessage;
        content = context.getResources().getString(ResourceIds.StringIds.moments_message_default_content);
        top = true;

        noticeMessage = new ChatMessage2(ChatType.kNotice, MessageType.kFollowedPodcastMessage.getValue());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("message", noticeMessage.toJson());
        return jsonObject;
    }

    @Override
    public void updateFrom(Context context, ChatMessage2 message) {
        // Stored before the superclass update so this object's overridden getters, which read
        // noticeMessage, reflect the new message.
        noticeMessage = message;
        super.updateFrom(context, message);

        String name = "";
        // The prefix is the name followed by a colon; for example, a followed-podcast message not
        // accepted by NoticeManager, with display name Host and content {"title":"Ep 3"}, gives
        // Host:Ep 3.
        if (noticeMessage.getPeer().getDisplayName() != null) {
            name = noticeMessage.getPeer().getDisplayName() + ":";
        }
        if (NoticeManager.getInstance().acceptMessage(message)) {
            try {
                // Content that is not valid JSON leaves the text set by the superclass update
                // unchanged.
                JSONObject jsonObject = new JSONObject(noticeMessage.getContent());
                content = name + jsonObject.optString("content");
            } catch (JSONException e) {

            }
        } else if (message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            try {
                JSONObject jsonObject = new JSONObject(noticeMessage.getContent());
                content = name + jsonObject.optString("title");
            } catch (JSONException e) {

            }
        }
        // Persists after the content is rewritten so the stored entry keeps the derived preview.
        saveToStore(context);
    }

    private Picture getPodcastIcon(Context context) {
        // Returns the sender's picture only while the unread count is above 0, otherwise null, so
        // the icon disappears once the notices are read.
        return noticeMessage != null && noticeMessage.getPeer() != null && getUnreadCount() > 0
                ? noticeMessage.getPeer().getPicture(context)
                : null;
    }

    @Override
    public Picture getProfile(Context context) {
        if (noticeMessage.getMessageType() == MessageType.kFollowedPodcastMessage) {
            return getPodcastIcon(context);
        }
        return null;
    }

    @Override
    public String getSummary(Context context) {
        if (noticeMessage.getMessageType() == MessageType.kFollowedPodcastMessage) {
            return context.getString(ResourceIds.StringIds.moments_message_title);
        } else if (NoticeManager.getInstance().acceptMessage(noticeMessage)) {
            return context.getString(ResourceIds.StringIds.podcast_comment_name);
        } else {
            return noticeMessage.getPeer().getDisplayName();
        }
    }

    @Override
    public int getUnreadCount() {
        // Accepted notice types share one counter kept by NoticeManager instead of this entry's
        // own.
        if (NoticeManager.getInstance().acceptMessage(noticeMessage)) {
            return NoticeManager.getInstance().getUnreadCount();
        }
        return super.getUnreadCount();
    }

    @Override
    protected void reset() {
        // Mirrors getUnreadCount: accepted types reset NoticeManager's shared counter, others
        // reset this entry's own.
        if (NoticeManager.getInstance().acceptMessage(noticeMessage)) {
            NoticeManager.getInstance().resetUnreadCount();
        } else {
            super.reset();
        }
    }

    public int getMessageResId() {
        // Followed-podcast messages map to podcast_create_messge, every other type to
        // podcast_comment_message.
        return noticeMessage.getMessageType() == MessageType.kFollowedPodcastMessage ? ResourceIds.PodcastIds.podcast_create_messge : ResourceIds.PodcastIds.podcast_comment_message;
    }
}
