/*
 * Reports a title-bar click to the server as {"btype": type} and relays the reply to an optional
 * listener. A successful reply with an "ent" object yields its "url" through onUrlReceived, and a
 * non-empty error message goes to onDataReceived.
 */
package com.alvevel.spelling.app;

import android.text.TextUtils;

import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleBarReporter {

    public interface TitleBarClickListener {
        void onUrlReceived(String type, String url);

        void onDataReceived(String type, String body);
    }

    public static void reportTitleBarClick(final String type, final TitleBarClickListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("btype", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerApi.post("/wechat/wechatcourse/spelling/titlebar/click", jsonObject, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                String body = task.response.errorMessage();
                if (task.response.success) {
                    // No URL callback fires when the reply succeeds but has no "ent" object, and a
                    // missing "url" gives an empty string.
                    JSONObject jsonObject = task.response.data.optJSONObject("ent");
                    if (jsonObject != null) {
                        String url = jsonObject.optString("url");
                        // The listener may be null; the request is sent anyway.
                        if (listener != null) {
                            listener.onUrlReceived(type, url);
                        }
                    }
                }

                // Runs whenever the reply carries an error message, after onUrlReceived.
                if (listener != null && !TextUtils.isEmpty(body)) {
                    listener.onDataReceived(type, body);
                }
            }
        });
    }
}
