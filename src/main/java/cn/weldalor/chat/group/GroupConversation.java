/*
 * Conversation-list entry for a group, where messageId is the dialog id looked up through
 * GroupManager.
 */
package cn.weldalor.chat.group;

import android.content.Context;

import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MemberInfoManager;
import cn.weldalor.group.GroupInfo;

import com.obvalia.image.Picture;
import com.obvalia.image.UserInfo;

import org.json.JSONObject;

public class GroupConversation extends ChatMessage {

    public GroupConversation(Context context, ChatMessage2 message) {
        super(context, message);
    }

    public GroupConversation(JSONObject json) {
        super(ChatType.kGroupChat, json);
    }

    public GroupConversation(GroupInfo info) {
        super(info);
    }

    @Override
    public String getSummary(Context context) {
        // getGroup returns an empty unsaved GroupInfo for an unknown id; its dialog id of 0 marks
        // the group as not loaded, so a silent profile fetch starts and a later call shows the
        // name.
        GroupInfo info = GroupManager.getInstance().getGroup(messageId);

        if (0 == info.getDialogId()) {
            GroupManager.getInstance().requestGroupProfile(messageId, false);
        }

        return info.getGroupName();
    }

    @Override
    public Picture getProfile(Context context) {
        GroupInfo info = GroupManager.getInstance().getGroup(messageId);
        if (info.getDialogId() == 0) {
            GroupManager.getInstance().requestGroupProfile(messageId, false);
        }
        return info.loadAvatar(context);
    }

    @Override
    public int getViewType() {

        GroupInfo info = GroupManager.getInstance().getGroup(messageId);

        if (0 == info.getDialogId()) {
            GroupManager.getInstance().requestGroupProfile(messageId, false);
        } else {
            UserInfo userInfo = MemberInfoManager.getInstance().getMember(info.getUid());
            return null == userInfo ? 0 : userInfo.getGov();
        }

        return 0;
    }
}
