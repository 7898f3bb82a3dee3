/*
 * Wraps the shell hongbao server calls: check and open share one request and parse path, and
 * generate and config fetch have their own. Each posts a JSON body through ServerApi and reports
 * back through a callback interface, and a null callback is skipped. Check and open parse the
 * paper, its grab info, VIP info and user info. They store the paper in ShellPaperManager before
 * calling back.
 */
package com.alvevel.spelling.im.shellpager;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperConfig;
import com.alvevel.spelling.im.shellpager.model.ShellPaperGrabInfo;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.api.ServerApi;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellHongbaoApi {
    public interface CheckCallback {
        void onCheckSuccess(ShellPaper paper, ShellPaperVip paperVip, UserInfo packetOwnerInfo, String headTips);
        void onCheckFailed(String error);
    }

    /**
     * Check and open differ only in the path they post to, and both hand back the same parsed
     * result.
     */
    public static void checkShellHongbao(long id, CheckCallback callback) {
        requestShellHongbao(id, "/activity/shellhongbao/check", callback);
    }

    public static void openShellHongbao(long id, CheckCallback callback) {
        requestShellHongbao(id, "/activity/shellhongbao/open", callback);
    }

    public static void requestShellHongbao(long id, String url, CheckCallback callback) {
        // The body carries the paper id and the signed-in user's id.
        JSONObject request = new JSONObject();

        try {
            request.put("id", id);
            request.put("uid", AppServices.getAccountManager().getUserId());
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        ServerApi.post(url, request, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                // Success needs a successful response plus both the ent and ext objects. Anything
                // else falls through to onCheckFailed with the response's error message.
                if (task.response.success) {
                    JSONObject ent = task.response.data.optJSONObject("ent");
                    JSONObject ext = task.response.data.optJSONObject("ext");

                    if (ent != null && ext != null) {
                        JSONObject shellPaperJson = ent.optJSONObject("info");

                        ShellPaper paper = new ShellPaper();
                        paper.parse(shellPaperJson);

                        JSONObject grabInfoJson = ent.optJSONObject("grabinfo");
                        ShellPaperGrabInfo grabInfo = new ShellPaperGrabInfo();
                        grabInfo.parse(grabInfoJson);
                        // The paper's own grab count is overwritten with the count taken from
                        // grabinfo.
                        paper.updateMyGrabCn(grabInfo.getGrabShellCn());

                        JSONObject vipInfoJson = ext.optJSONObject("vipinfo");
                        ShellPaperVip vip = new ShellPaperVip();
                        vip.parse(vipInfoJson);

                        JSONObject userInfoJson = ext.optJSONObject("userinfo");
                        UserInfo userInfo = new UserInfo();
                        userInfo.parseJson(userInfoJson);

                        String headTips = "";
                        // Status 0 takes the header text from headtips and any other status takes
                        // it from tips; optString yields an empty string when the key is absent.
                        if (paper.getStatus() == 0) {
                            headTips = ext.optString("headtips");
                        } else {
                            headTips = ext.optString("tips");
                        }

                        // The paper is stored before the callback, but the manager defers its file
                        // write and listener notification to a later main-thread post.
                        ShellPaperManager.getInstance().saveShellPaper(paper);

                        if (callback != null) {
                            callback.onCheckSuccess(paper, vip, userInfo, headTips);
                        }
                        // Returning here keeps a parsed success from also reporting failure below.
                        return;
                    }
                }

                if (callback != null) {
                    callback.onCheckFailed(task.response.errorMessage());
                }
            }
        });
    }

    public interface GenerateCallback {
        void onGenerateSuccess();
        void onGenerateFailed(String error);
    }

    /**
     * The parameters map to server fields: type as htype, id as bussid, cn as partcn and
     * totalShellCn as shellcn; uid and wishText keep their names.
     */
    public static void generateShellHongbao(long uid, int type, long id, int cn,
                                         int totalShellCn, String wishText,
                                         GenerateCallback callback) {
        final JSONObject request = new JSONObject();
        try {
            request.put("uid", uid);
            request.put("htype", type);
            request.put("bussid", id);
            request.put("partcn", cn);
            request.put("shellcn", totalShellCn);
            request.put("wishtext", wishText);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        ServerApi.post("/activity/shellhongbao/gen", request, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                // Only success or failure is reported, and the response body is not read.
                if (task.response.success) {
                    if (callback != null) {
                        callback.onGenerateSuccess();
                    }
                } else if (callback != null) {
                    callback.onGenerateFailed(task.response.errorMessage());
                }
            }
        });
    }

    public interface ConfigCallback {
        void onConfigLoaded(ShellPaperConfig config);
        void onConfigFailed();
    }

    public static void fetchConfig(ConfigCallback callback) {
        JSONObject request = new JSONObject();
        try {
            // Config is always requested with type 0.
            request.put("type", 0);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        ServerApi.post("/activity/hongbao/config", request, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    JSONObject ent = task.response.data.optJSONObject("ent");
                    // A successful response without ent counts as failure, and onConfigFailed
                    // carries no message.
                    if (ent != null) {
                        JSONObject configJson = ent.optJSONObject("config");
                        ShellPaperConfig config = new ShellPaperConfig();
                        config.parse(configJson);
                        if (callback != null) {
                            callback.onConfigLoaded(config);
                        }
                        return;
                    }
                }

                if (callback != null) {
                    callback.onConfigFailed();
                }
            }
        });
    }
}
