/*
 * Posts a guide-card action to the server as gtype plus an act code; CommentDlg sends 1 for close
 * and 2 for a picture click.
 */
package com.alvevel.spelling.base.commen;

import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideCardReporter {
    public static void reportClick(String gtype, int act) {
        JSONObject json = new JSONObject();
        try {
            json.put("gtype", gtype);
            json.put("act", act);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response is ignored, so reporting is fire-and-forget.
        ServerApi.post("/wechat/wechatcourse/spelling/guidcard/click", json, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask httpTask) {
            }
        });
    }
}
