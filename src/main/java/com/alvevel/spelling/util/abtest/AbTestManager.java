/*
 * Fetches A/B test cases from the server and caches them by case name. requestCases first checks
 * the cache. Only if some requested name is missing does it post every requested name in one
 * request. The response fills the cache, and the listener then fires. The cache is emptied
 * whenever the account record listener completes, so cases are fetched again after that.
 */
package com.alvevel.spelling.util.abtest;

import android.text.TextUtils;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.BaseRecord;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A/B测试管理器
 */

public class AbTestManager {
    /**
     * Holder-class singleton: the instance is created on the first call, when the JVM initialises
     * InstanceHolder.
     */
    public static AbTestManager getInstance() {return InstanceHolder.INSTANCE; }
    private static class InstanceHolder {
        private final static AbTestManager INSTANCE = new AbTestManager();
    }

    /**
     * Keyed by case name; only entries with a non-empty name are ever added.
     */
    private HashMap<String, AbTestCase> caseCache = new HashMap<>();

    private AbTestManager() {
        AppServices.getAccountManager().addRecordListener(new BaseRecord.RecordListener() {
            @Override
            public void onComplete() {
                caseCache.clear();
            }
        });
    }

    /**
     * 请求AB测试配置
     * @param cases     AB测试名称
     * @param completeListener  完成回调
     */
    public void requestCases(final ArrayList<String> cases, final OnCompleteListener completeListener) {
        // An empty list counts as all cached, so the listener fires at once and no request is
        // sent; cases must not be null.
        if (allCached(cases, completeListener)) {
            return;
        }

        // Builds one entry per requested name, including names that are already cached.
        JSONArray caseArray = new JSONArray();
        for (int i = 0; i < cases.size(); ++i) {
            JSONObject caseObj = new JSONObject();
            try {
                caseObj.put("casename", cases.get(i));
                caseObj.put("caseapp", 4);  // picture book app;

                caseArray.put(caseObj);
            } catch (JSONException e) {}
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("caseusers", caseArray);
            postData.put("uid", AppServices.getAccountManager().getUserId());
            postData.put("version", 1);
        } catch (JSONException e) {}

        ServerApi.post("/base/abtest/picturebook/common/list", postData, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    JSONObject ent = task.response.data.optJSONObject("ent");
                    if (ent != null) {
                        JSONArray infoArray = ent.optJSONArray("infos");
                        if (infoArray != null) {
                            for (int i = 0; i < infoArray.length(); ++i) {
                               JSONObject infoObj = infoArray.optJSONObject(i);

                               AbTestCase testCase = new AbTestCase();
                               testCase.parse(infoObj);
                               // Drops entries without a name, which includes null array entries,
                               // because parse ignores null and leaves the name null.
                               if (!TextUtils.isEmpty(testCase.getCaseName())) {
                                   caseCache.put(testCase.getCaseName(), testCase);
                               }
                            }
                        }
                    }
                }

                for (int i = 0; i < cases.size(); ++i) {
                    ensureCase(cases.get(i));
                }
                // The listener is called after success and failure alike, so completion does not
                // mean every requested case was received.
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });

    }

    private boolean allCached(final ArrayList<String> cases, final OnCompleteListener completeListener) {
        for (int i = 0; i < cases.size(); ++i) {
            AbTestCase caseObj = caseCache.get(cases.get(i));
            if (caseObj == null) {
                return false;
            }
        }
        if (completeListener != null) {
            completeListener.onComplete();
        }
        return true;
    }

    private void ensureCase(String c) {
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
