/*
 * One-to-one chat session whose send hook posts a message to the single-chat endpoint.
 */
package cn.weldalor.chat;

import android.content.Context;

import cn.weldalor.network.RequestManager;

import com.obvalia.network.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChat extends ChatSession {

    public SingleChat(Context context, long memberId) {
        super(context, memberId, ChatType.kSingleChat);
    }

    @Override
    protected HttpTask doSendRequest(ChatMessage2 chatMessage, final HttpTask.TaskCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("touser", chatMessage.getChatId());
            data.put("localid", chatMessage.getLocalId());
            data.put("mtype", chatMessage.getMessageType().getValue());
            data.put("content", chatMessage.getContent());
            data.put("scene", chatMessage.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestManager.getInstance().postRequest("/im/sinchat", data, callback);
    }

}
