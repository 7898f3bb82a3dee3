/*
 * Group chat session whose send hook posts a message, with any mentioned users, to the group chat
 * endpoint.
 */
package cn.weldalor.chat.group;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.ChatType;
import cn.weldalor.network.RequestManager;

import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChat extends ChatSession {

    public GroupChat(Context context, long groupId) {
        this(context, groupId, ChatType.kGroupChat);
    }

    /**
     * Lets a caller reuse the group send path for another ChatType keyed by a dialog id.
     */
    public GroupChat(Context context, long dialogId, ChatType chatType) {
        super(context, dialogId, chatType);
    }

    @Override
    protected HttpTask doSendRequest(ChatMessage2 chatMessage, HttpTask.TaskCallback callback) {

        JSONObject data = new JSONObject();
        try {
            data.put("dialogid", chatMessage.getChatId());
            data.put("localid", chatMessage.getLocalId());
            data.put("mtype", chatMessage.getMessageType().getValue());
            data.put("content", chatMessage.getContent());
            data.put("scene", chatMessage.version);

            LongSparseArray<UserInfo> atUsers = chatMessage.getAtUsers();
            if (atUsers.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < atUsers.size(); ++i) {
                    UserInfo info = atUsers.valueAt(i);
                    array.put(info.toJson());
                }
                data.put("at", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTask task = RequestManager.getInstance().postRequest("/im/group/chat", data, callback);

        return task;
    }

}
