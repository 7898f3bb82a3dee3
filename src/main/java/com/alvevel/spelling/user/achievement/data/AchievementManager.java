/*
 * Keeps the user's growth state in a lazily created singleton: experience, flower and honor info
 * from the growth-system endpoint, plus VIP flags and a pending commodity exchange.
 * fetchExperience merges each response into the held state, posts change events on the EventBus
 * and tells the caller which kind of reward to show. showExpReward then picks an alert or a box
 * from the held action code and clears the deltas and action so each reward is shown once. Opening
 * a box posts to a second endpoint with the location stored by the last successful fetch, and
 * refreshAchieveCount fills the public achievement counters from a topic list.
 */
package com.alvevel.spelling.user.achievement.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableString;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.span.SpanHelper;
import com.alvevel.spelling.user.achievement.ui.AchieveGetAlert;
import com.alvevel.spelling.user.achievement.ui.CommodityTopicListActivity;
import com.alvevel.spelling.user.achievement.ui.ExchangePromptAlert;
import com.alvevel.spelling.user.achievement.ui.ExpOpenBoxView;
import com.alvevel.spelling.user.achievement.ui.ExperienceGetAlert;
import com.alvevel.spelling.user.achievement.ui.LevelUpgradeAlert;
import com.obvalia.network.HttpTask;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.BaseRecord;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;
import com.obvalia.utils.toast.ToastUtils;

import de.greenrobot.event.EventBus;
import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.pagedlist.PageLoader;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementManager implements BaseRecord.RecordListener {
    /**
     * Event kinds wrapped in an EnumHolder and posted on the default EventBus; here ExpChanged and
     * FlowerChanged carry the new info as the holder value, PieceGot follows a successful box open
     * and kAchUpdate follows a count refresh.
     */
    public enum ExpEventType {
        ExpChanged,
        PieceGot,
        FlowerChanged,
        ExchangeCommodity,
        ExchangeSucc,
        AdwardDismiss,
        kAchUpdate,
    }
    
    public interface ExpGainCallback {
        public void onExpGained(int type);// 0-nothing to show, 1-exp or flower gained, 2-box to open
    }

    public interface CommentCallback {
        void onResult(boolean needComment, boolean flag);
    }

    private static AchievementManager instance;
    private ExpInfo expInfo = new ExpInfo();
    private LevelInfo flowerInfo = new LevelInfo();
    private HonorInfo levelInfo = new HonorInfo();
    /**
     * Location passed to the last successful fetchExperience; showExpReward hands it to the box
     * view, which sends it when the box is opened.
     */
    private int lastLocation = 0;
    /**
     * Filled only when a fetched response has action 4, and cleared together with exchangeTip once
     * the exchange prompt is shown.
     */
    private CommodityInfo exchangeCommodity;
    private String exchangeTip;
    /**
     * Written by refreshAchieveCount from the topic list's total and sell counts; listeners read
     * them after kAchUpdate.
     */
    public int achieveCount = 0;
    public int achieveUnlockCount = 0;
    private boolean isVip;       //是否是vip用户
    private boolean isShowVip;  //是否显示vip信息，和isvip结合使用
    private String vipPromoteText;
    /**
     * Registers with the account manager so that onComplete can reset the experience state.
     */
    private AchievementManager() {
        AppServices.getAccountManager().addRecordListener(this);
    }

    @Override
    public void onComplete() {
        // Replaces the held experience info rather than zeroing it, so any unshown action and
        // delta are dropped.
        expInfo = new ExpInfo();
    }

    public static AchievementManager getInstance() {
        if (instance == null) {
            instance = new AchievementManager();
        }
        return instance;
    }

    /**
     * Merges a new info into the held one: a zero action or delta in the new info keeps the old
     * value, so an action not yet consumed by showExpReward survives a later fetch that reports
     * nothing. For example, held action 1 and new action 0 give action 1. Nothing is posted when
     * the two infos are equal.
     */
    public void updateExpInfo(ExpInfo info) {
        if (expInfo == null || !expInfo.equals(info)) {
            if (info.getAction() == 0) {
                info.setAction(expInfo.getAction());
            }
            if (info.getDelta() == 0) {
                info.setDelta(expInfo.getDelta());
            }
            expInfo = info;
            EnumHolder holder = new EnumHolder(ExpEventType.ExpChanged);
            holder.setValue(info);
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * Same merge as updateExpInfo, but only the delta is carried over; there is no action to keep.
     */
    private void updateFlowerInfo(LevelInfo info) {
        if (info == null || !info.equals(flowerInfo)) {
            if (info.getDelta() == 0) {
                info.setDelta(flowerInfo.getDelta());
            }
            flowerInfo = info;
            EnumHolder holder = new EnumHolder(ExpEventType.FlowerChanged);
            holder.setValue(info);
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * Stored without comparison or event; showExpReward reads its origin for the upgrade alert.
     */
    private void updateLevelInfo(HonorInfo info) {
        levelInfo = info;
    }

    public ExpInfo getExpInfo() {
        return expInfo;
    }

    /**
     * Fetches with location 0.
     */
    public void fetchExperience(final ExpGainCallback callback) {
        fetchExperience(callback, 0);
    }

    /**
     * Uses from 0 and passes no comment callback.
     */
    public void fetchExperience(final ExpGainCallback callback, final int location) {
        fetchExperience(callback, null, location, 0);
    }

    /**
     * Sends version 4 and the from value. On a failed response neither callback runs; if parsing
     * throws, the exception is logged and any callback not yet reached is skipped.
     */
    public void fetchExperience(final ExpGainCallback callback, final CommentCallback commentCallback, final int location, int from) {
        JSONObject json = new JSONObject();
        try {
            json.put("version", 4);
            json.put("from", from);
        } catch (JSONException e) {
        }
        
        ServerApi.post("/base/growthsystem/experience/get", json, new HttpTask.TaskCallback() {
            
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    // Stored before parsing, so it updates even if reading the body later throws.
                    lastLocation = location;
                    try {
                        JSONObject ent = task.response.data.optJSONObject("ent");
                        ExpInfo expInfo = new ExpInfo();
                        expInfo.parseJson(ent.optJSONObject("info"));
                        updateExpInfo(expInfo);

                        JSONObject ext = task.response.data.optJSONObject("ext");
                        JSONObject jFlowerObj = null;
                        // ext is optional; every value read from it falls back to a default when
                        // it is missing.
                        if (null != ext) {
                            jFlowerObj= ext.optJSONObject("flowerinfo");
                        }
                        LevelInfo flowerInfo = new LevelInfo();
                        flowerInfo.parseJson(jFlowerObj);
                        updateFlowerInfo(flowerInfo);

                        JSONObject jLevelObj = null;
                        if (null != ext) {
                            jLevelObj= ext.optJSONObject("levelinfo");
                        }
                        HonorInfo levelInfo = new HonorInfo();
                        levelInfo.parseJson(jLevelObj);
                        updateLevelInfo(levelInfo);

                        // The exchange commodity is taken from the fresh response, not the merged
                        // info, so only a response that itself reports action 4 sets it.
                        if (expInfo.getAction() == 4) {
                            JSONObject cmdObj = null;
                            if (null != ext) {
                                cmdObj = ext.optJSONObject("commodityinfo");
                            }
                            exchangeCommodity = new CommodityInfo();
                            exchangeCommodity.parse(cmdObj);
                            exchangeTip = expInfo.getText();
                        }

                        isVip = null != ext && ext.optBoolean("isvip");
                        isShowVip = null != ext && ext.optBoolean("isshowvip");
                        // With no ext the promote text falls back to a fixed string; with ext
                        // present but the key absent, optString yields an empty string.
                        vipPromoteText = null == ext ? "升级VIP 智能纠音" : ext.optString("vippromotetext");

                        // decided by the current (merged) exp and flower info, not the freshly parsed ones
                        int ret = 0;
                        // Example: merged action 0 with exp delta 0 and flower delta 3 gives 1;
                        // merged action 2 gives 0 even when both deltas are positive.
                        if (AchievementManager.this.expInfo.getAction() == 1 || AchievementManager.this.expInfo.getAction() == 5) {
                            ret = 2;        // a box to open
                        } else if (AchievementManager.this.expInfo.getAction() == 3
                                || AchievementManager.this.expInfo.getAction() == 4
                                || AchievementManager.this.expInfo.getAction() == 2) {
                            ret = 0;        // no need to show anything
                        } else {
                            if (AchievementManager.this.expInfo.getDelta() > 0 || AchievementManager.this.flowerInfo.getDelta() > 0) {
                                ret = 1;   // show exp and flower alert
                            } else {
                                ret = 0;   // no need to show anything
                            }
                        }
                        

                        if (null != callback) {
                            callback.onExpGained(ret);
                        }
                        
                        if (null != commentCallback) {
                            // Both flags default to false when ext or the key is absent.
                            boolean needcomment = null != ext && ext.optBoolean("needcomment", false);
                            boolean istodayperusal = null != ext && ext.optBoolean("istodayperusal", false);
                            commentCallback.onResult(needcomment, istodayperusal);
                        }
                    } catch (Exception e) {
                        Logger.error("exception:" + e.getMessage());
                    }
                }
            }
        });
    }

    public void refreshAchieveCount(){
        // A fresh list for the current user is built on every call and loaded once.
        final CommodityTopicList commodityTopicList = new CommodityTopicList(AppServices.getAccountManager().getUserId());
        commodityTopicList.addLoadCallback(new PageLoader.LoadCallback() {
            @Override
            public void onLoadFinished(boolean b, boolean b1, String s) {
                // The callback's flags are ignored, so the counts are copied and kAchUpdate is
                // posted on every finish.
                achieveCount = commodityTopicList.getTotalCn();
                achieveUnlockCount = commodityTopicList.getSellCn();
                EventBus.getDefault().post(new EnumHolder(ExpEventType.kAchUpdate));
            }
        });
        commodityTopicList.refresh();
    }

    public void showExpReward(final Activity activity) {
        showExpReward(activity, false);
    }

    /**
     * A dead activity returns early, leaving the held action and deltas in place for a later call.
     */
    public void showExpReward(final Activity activity, boolean showCommodityPrompt) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        
        // Action, deltas and location are captured before the reset at the end, because the
        // image-load and delayed branches run after it.
        final int location = lastLocation;
        int action = expInfo.getAction();
        final long exp = expInfo.getDelta();
        final long flower = flowerInfo.getDelta();
        // A true flag turns any held action into the exchange prompt when a commodity is pending.
        // A false flag turns a held action 4 into -1, which falls to the default flower and shell
        // alert with no text.
        if (showCommodityPrompt) {
            if (null != exchangeCommodity) {
                action = 4;   // exchange commodity
            }
        } else {
            if (action == 4) {
                action = -1;
            }
        }
        if (action == 0) {
            showFlowerShellAlert(activity, exp, flower,
                    expInfo.getText());
        } else if (action == 1) {
            showExpOpenBox(activity, location, 1);
        } else if (action == 2) {
            final String upgradeText = expInfo.getText();
            final String origin = levelInfo.getOrigin();
            // The upgrade alert waits for the honor image to load and is shown whatever the load
            // result, as long as the activity is still alive.
            AppServices.getImageService().loadImage(origin, new ImageService.LoadCallback() {
                @Override
                public void onLoadComplete(boolean b, Bitmap bitmap, String s) {
                    if (!BaseActivity.isActivityDead(activity)) {
                        LevelUpgradeAlert.show(activity, upgradeText, origin);
                    }
                }
            });
        } else if (action == 3) {
            showFlowerShellAlert(activity, exp, flower, "");
            final String text = expInfo.getText();
            final String url = expInfo.getUrl();
            // The flower and shell alert appears first; the achievement alert follows 3000 ms
            // later on the calling thread's looper and is skipped if the activity has died in the
            // meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!BaseActivity.isActivityDead(activity)) {
                        AchieveGetAlert.show(activity, text, url, new AchieveGetAlert.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if( activity != null){
                                    UmengReporter.report(activity, "Book_Read", "查看我的成就");
                                    CommodityTopicListActivity.start(activity, AppServices.getAccountManager().getUserId());
                                }
                            }
                        });
                    }
                }
            }, 3000L);
        } else if (action == 4) {
            ExchangePromptAlert.show(activity, exchangeCommodity, exchangeTip);
            // Cleared so that the prompt appears once per fetched exchange.
            exchangeCommodity = null;
            exchangeTip = "";
        } else if (action == 5) {
            showExpOpenBox(activity, location, 2);
        } else {
            showFlowerShellAlert(activity, exp, flower, "");
        }
        
        // Zeroing the action and deltas gives the next fetch's merge a clean start and keeps the
        // same reward from showing twice; the pending exchange commodity is not cleared here.
        expInfo.setDelta(0);
        expInfo.setAction(0);
        flowerInfo.setDelta(0);
    }

    /**
     * Picks one alert by which deltas are positive, and shows nothing when both are zero. When
     * both are positive, it formats the combined count string and enlarges each number to 32sp.
     */
    private void showFlowerShellAlert(Activity activity, long exp, long flower, String expText) {
        if (exp > 0 && flower > 0) {
            String expStr = String.valueOf(exp);
            String flowerStr = String.valueOf(flower);
            String unit = activity.getString(R.string.class_homework_flower_and_shell_count, exp, flower);
            SpannableString result;
            result = SpanHelper.sizeSpan(unit.indexOf(expStr),
                    expStr.length(), unit, AndroidUtils.spToPx(32.0f, activity));
            // For equal values the last occurrence is used; otherwise the search starts after the
            // exp digits, so with exp 12 and flower 2 the "2" inside "12" is not the one enlarged.
            result = SpanHelper.sizeSpan(exp == flower
                    ? unit.lastIndexOf(flowerStr) : unit.indexOf(flowerStr, unit.indexOf(expStr) + expStr.length()),
                    flowerStr.length(),
                    result, AndroidUtils.spToPx(32.0f, activity));
            ExperienceGetAlert.show(activity, 0L, result, R.drawable.image_shell_and_flower, isVip, isShowVip, vipPromoteText);
        } else if (exp > 0) {
            ExperienceGetAlert.show(activity, exp, expText, R.drawable.img_seashell_popup, isVip, isShowVip, vipPromoteText);
        } else if (flower > 0) {
            ExperienceGetAlert.show(activity, flower, null, R.drawable.image_flower, isVip, isShowVip, vipPromoteText);
        }
    }

    /**
     * Shows nothing if a box view is already up. A click opens the box with the captured location
     * and either fills the view with the reward or, on a -1 failure, dismisses it and shows a
     * toast.
     */
    private void showExpOpenBox(final Activity activity, final int location, final int type) {
        if (!ExpOpenBoxView.isShowing(activity)) {
            ExpOpenBoxView.Config config = new ExpOpenBoxView.Config(false);
            final ExpOpenBoxView view = ExpOpenBoxView.show(activity, type, config);
            if (null != view) {
                view.setOnBoxClickListener(new ExpOpenBoxView.BoxClickListener() {
                    @Override
                    public void onBoxClick() {
                        UmengReporter.report(activity, "Main_Page", "完成任务打开宝箱点击");
                        AchievementManager.getInstance().openBox(location, null, new BoxOpenCallback() {
                            @Override
                            public void onSuccess(String url, String text, Map<String, Object> serverParams) {
                                view.setReward(url, text);
                                UmengReporter.report(activity, "Main_Page", "宝箱打开弹窗弹出");
                            }

                            @Override
                            public void onFailed(String message) {
                                view.dismiss();
                                ToastUtils.showShort(message);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * onSuccess receives the reward's url and text; serverParams is null in every call made here.
     */
    public interface BoxOpenCallback {
        void onSuccess(String url, String text, Map<String, Object> serverParams);
        void onFailed(String message);
    }
    /**
     * Client params are written after location, so a clientParam key named location replaces it. A
     * success without ent calls neither callback; errorCode -1 goes to onFailed, and any other
     * error only shows a toast and leaves the callback uncalled.
     */
    public void openBox(int location, Map<String, Object> clientParam, final BoxOpenCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("location", location);
            if (null != clientParam) {
                for (Map.Entry<String, Object> item : clientParam.entrySet()) {
                    String key = item.getKey();
                    Object value = item.getValue();
                    json.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerApi.post("/base/growthsystem/box/open", json, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    JSONObject ent = task.response.data.optJSONObject("ent");
                    if (null != ent) {
                        JSONObject info = ent.optJSONObject("info");
                        String url = info.optString("url");
                        String text = info.optString("text");
                        callback.onSuccess(url, text, null);
                        // Posted only after a success that carried ent.
                        EventBus.getDefault().post(new EnumHolder(ExpEventType.PieceGot));
                    }
                } else {
                    if (task.response.errorCode == -1) {
                        callback.onFailed(task.response.errorMessage());
                    } else {
                        ToastUtils.showShort(task.response.errorMessage());
                    }
                }
            }
        });
    }


}
