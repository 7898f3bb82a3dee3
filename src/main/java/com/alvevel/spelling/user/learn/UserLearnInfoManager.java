/*
 * Serves one user's learning stats, VIP info and user info through LearnInfoCallback. For the
 * signed-in user it answers from memory when all three cached parts exist; otherwise it posts the
 * owner id to the server. fetchFromServer parses "ent.info" into LearningStats, "ext.user" into
 * UserInfo and "ext.vipinfo" into ShellPaperVip, using empty objects where parts are missing. The
 * holder class defers creating the singleton until getInstance is first called.
 */
package com.alvevel.spelling.user.learn;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.user.achievement.data.LearningStats;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;

import org.json.JSONObject;

/**
 * Loads learning stats, VIP info and user info for one user in a single request, and keeps the
 * latest successful result for the signed-in user.
 */
public class UserLearnInfoManager {
    public interface LearnInfoCallback {
        void onSuccess(LearningStats learningStats, ShellPaperVip shellPaperVip, UserInfo userInfo);
        void onFailure(String msg);
    }

    private static class InstanceHolder {
        private static final UserLearnInfoManager INSTANCE = new UserLearnInfoManager();
    }
    public static UserLearnInfoManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private UserLearnInfoManager() {
    }

    private LearningStats learnInfo;
    private UserInfo userInfo;
    private ShellPaperVip vipInfo;

    public void get(long userId, final LearnInfoCallback callback) {
        // The cache is used only when the requested id equals the current account's id and all
        // three fields are set. Any other user, or the signed-in user before the first successful
        // fetch, goes to the server. In the cached case onSuccess runs synchronously, and the
        // callback must be non-null.
        if (userId == AppServices.getAccountManager().getUserId() && learnInfo != null && userInfo != null && vipInfo != null) {
            callback.onSuccess(learnInfo, vipInfo, userInfo);
        } else {
            fetchFromServer(userId, callback);
        }
    }

    /**
     * Can be called directly to bypass the cache. With a null callback the request still runs, but
     * nothing is cached, because all reply handling sits inside the null check.
     */
    public void fetchFromServer(long userId, final LearnInfoCallback callback) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("owner", userId);
        } catch (Exception ignored) {
            // If building the request fails, the method returns without calling the callback.
            return;
        }
        ServerApi.post("/ugc/picturebook/user/learn/get", obj, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (null != callback) {
                    if (task.response.success) {
                        JSONObject res = task.response.data.optJSONObject("ent");
                        LearningStats learningStats = new LearningStats();
                        if (null != res) {
                            JSONObject sum = res.optJSONObject("info");
                            if (null != sum) {
                                learningStats.parseJson(sum);
                            }
                        }
                        // When "ext" is absent, the callback still gets a fresh UserInfo and
                        // ShellPaperVip with nothing parsed into them.
                        res = task.response.data.optJSONObject("ext");
                        UserInfo tmpUserInfo = new UserInfo();
                        ShellPaperVip tmpPaperVip = new ShellPaperVip();
                        if (null != res) {
                            JSONObject user = res.optJSONObject("user");
                            if (null != user) {
                                tmpUserInfo.parseJson(user);
                            }

                            JSONObject vipInfo = res.optJSONObject("vipinfo");
                            tmpPaperVip.parse(vipInfo);
                        }
                        // All three are replaced together, so the cache never mixes parts from
                        // different responses; only the signed-in user's answer is cached.
                        if (userId == AppServices.getAccountManager().getUserId()) {
                            learnInfo = learningStats;
                            userInfo = tmpUserInfo;
                            vipInfo = tmpPaperVip;
                        }
                        // The id is checked against the current account again when the reply
                        // arrives. If the account changed while the request was in flight, the old
                        // user's answer is still returned but not cached.
                        callback.onSuccess(learningStats, tmpPaperVip, tmpUserInfo);
                    } else {
                        // A failure leaves any earlier cached result in place.
                        callback.onFailure(task.response.errorMessage());
                    }
                }
            }
        });
    }
}
