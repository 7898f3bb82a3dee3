/*
 * Asks the server to open a one-to-one chat with the message's chat id, and does nothing for any
 * other chat type.
 */
package com.alvevel.spelling.im;

import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;

import com.alvevel.spelling.api.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM单聊开通
 */
public class SingleChatOpener {
    public static void openSingleChat(ChatMessage message) {
        if (message.getChatType() == ChatType.kSingleChat) {
            JSONObject params = new JSONObject();

            try {
                params.put("touid", message.getChatId());
            } catch (JSONException e) {

            }

            // No callback is given, so the server's reply is not handled here.
            ServerApi.post("/im/opensinglechat", params, null);
        }
    }

}
