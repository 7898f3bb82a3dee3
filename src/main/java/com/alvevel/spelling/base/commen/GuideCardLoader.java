/*
 * Fetches one guide card for a gtype and hands it to a callback. The POST body carries gtype and
 * pushgtype, and on success the data's "ent" object is parsed with Gson into BaseGuideInfo.
 */
package com.alvevel.spelling.base.commen;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.gsonparsemodel.BaseGuideInfo;
import com.google.gson.Gson;
import com.obvalia.network.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideCardLoader {

    public interface GuideCardCallback{
        void onLoaded(BaseGuideInfo info);
        void onFail();
    }
    public static void loadGuideCard(String gtype, final GuideCardCallback callback) {

        // This overload sends an empty pushgtype.
        loadGuideCard(gtype, "", callback);
    }

    public static void loadGuideCard(String gtype, String pushGtype, final GuideCardCallback callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("gtype", gtype);
            json.put("pushgtype", pushGtype);
        } catch (JSONException e) {
        }
        ServerApi.post("/wechat/wechatcourse/spelling/guidcard/get", json, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask httpTask) {

                // onLoaded runs only for a successful response with an "ent" object; every other
                // outcome ends in onFail. A null callback is skipped in both cases.
                if (httpTask.response.success) {
                    JSONObject ent = httpTask.response.data.optJSONObject("ent");
                    if (ent != null) {

                        Gson gson = new Gson();

                        BaseGuideInfo guideInfo = gson.fromJson(ent.toString(), BaseGuideInfo.class);
                        if (callback != null) {
                            callback.onLoaded(guideInfo);
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onFail();
                }
            }
        });
    }
}
