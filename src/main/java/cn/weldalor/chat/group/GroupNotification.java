/*
 * Pinned conversation-list entry for group join requests, showing a fixed title and the avatar of
 * the request's group.
 */
package cn.weldalor.chat.group;

import android.content.Context;

import cn.weldalor.resources.ResourceIds;
import cn.weldalor.chat.ChatMessage;

import com.obvalia.image.Picture;

public class GroupNotification extends ChatMessage {

    private GroupApplyMessage message;

    public GroupNotification(GroupApplyMessage message) {
        super(message);
        this.message = message;
        this.top = true;
    }

    @Override
    public void reset() {
        unreadCount = 0;
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(ResourceIds.StringIds.group_notification);
    }

    @Override
    public Picture getProfile(Context context) {
        return message.getGroup().loadAvatar(context);
    }
}
