/*
 * Conversation-list entry for a one-to-one chat, where messageId is the peer's user id looked up
 * through MemberInfoManager.
 */
package cn.weldalor.chat;

import android.content.Context;

import com.obvalia.image.Picture;
import com.obvalia.image.UserInfo;

import org.json.JSONObject;

public class SingleConversation extends ChatMessage {

    public SingleConversation(Context context, ChatMessage2 message) {
        super(context, message);
    }

    public SingleConversation(UserInfo info) {
        super(info);
    }

    public SingleConversation(JSONObject object) {
        super(ChatType.kSingleChat, object);
    }

    @Override
    public String getSummary(Context context) {
        return MemberInfoManager.getInstance().getMember(messageId).getDisplayName();
    }

    @Override
    public Picture getProfile(Context context) {
        return MemberInfoManager.getInstance().getMember(messageId).getPicture(context);
    }

    @Override
    public int getViewType() {
        return MemberInfoManager.getInstance().getMember(messageId).getGov();
    }
}
