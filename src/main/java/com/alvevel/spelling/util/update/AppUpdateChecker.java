/*
 * Asks the server whether a newer app version exists and reports the answer to one listener.
 * requestVersionCheck posts the current package and version. onTaskFinished parses the reply,
 * persists the can-update flag and builds an UpdateInfo when an update is offered. UpdateInfo also
 * stores itself as JSON in shared preferences, so a later check can compare against what was last
 * offered.
 */
package com.alvevel.spelling.util.update;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.AppInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP升级检测器
 */

public class AppUpdateChecker implements HttpTask.TaskCallback {
    private static AppUpdateChecker instance = null;

    public static synchronized AppUpdateChecker getInstance() {
        if (instance == null) {
            instance = new AppUpdateChecker();
        }
        return instance;
    }

    /**
     * Starts from the value saved in preferences and is refreshed only by successful responses.
     */
    public boolean canUpdate = false;

    public static class UpdateInfo {
        public String verName;
        public String details;
        public String url;
        public String action;

        /**
         * Returns null when nothing is stored or the stored text is not valid JSON; otherwise
         * missing keys become empty strings.
         */
        public static UpdateInfo load() {
            UpdateInfo result = null;

            String jsonData = AppServices.getSharedPreferences().getString("CUM.ver_data", "");
            if (!TextUtils.isEmpty(jsonData)) {
                try {
                    JSONObject ent = new JSONObject(jsonData);

                    result = new UpdateInfo();
                    result.verName = ent.optString("ver_name");
                    result.details = ent.optString("details");
                    result.url = ent.optString("url");
                    result.action = ent.optString("action");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        public void save() {
            JSONObject ent = new JSONObject();
            try {
                // The stored keys differ from the server's: ver_name, details and url here, versus
                // ver, detail and link in the response. A null field is omitted by put, so load
                // later reads it as an empty string.
                ent.put("ver_name", verName);
                ent.put("details", details);
                ent.put("url", url);
                ent.put("action", action);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = AppServices.getSharedPreferences().edit();
            editor.putString("CUM.ver_data", ent.toString());
            editor.apply();
        }
    }

    public interface UpdateListener {
        void onUpdateResult(boolean success, boolean canUpdate, UpdateInfo updateInfo, String errMsg);
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    private UpdateListener listener;
    private AppUpdateChecker() {
        loadCanUpdate();
    }

    public void setListener(UpdateListener l) {
        listener = l;
    }

    private void loadCanUpdate() {
        SharedPreferences sharedPreferences = AppServices.getSharedPreferences();
        canUpdate = sharedPreferences.getBoolean("CUM.can_update", false);
    }

    public void requestVersionCheck() {
        JSONObject params = new JSONObject();
        try {
            // The product is the package name with "_android" appended.
            params.put("product", AppController.instance().getApplication().getPackageName() + "_android");
            params.put("ver", AppInfoUtils.getVersionName(AppController.instance().getApplication()));
            params.put("supportforce", true);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerApi.post("/appconfig/version_check", params, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        // These defaults are reported on failure, and the saved flag is left as it was.
        boolean canUpdate = false;
        UpdateInfo updateInfo = null;
        if (task.response.success) {
            JSONObject ent = task.response.data;

            // A missing "update" key reads as false.
            canUpdate = ent.optBoolean("update");
            saveCanUpdate(canUpdate);

            if (canUpdate) {
                updateInfo = new UpdateInfo();
                updateInfo.verName = ent.optString("ver");
                updateInfo.details = ent.optString("detail");
                updateInfo.url = ent.optString("link");
                updateInfo.action = ent.optString("action");
            }
        }
        // The listener is notified on failure too, with success false, so it can ignore the
        // result.
        if (listener != null) {
            listener.onUpdateResult(task.response.success, canUpdate, updateInfo, task.response.errorMessage());
        }
    }

    /**
     * Updates both the field and preferences, so the next process start sees the same value.
     */
    private void saveCanUpdate(boolean cu) {
        this.canUpdate = cu;
        AppServices.getSharedPreferences().edit().putBoolean("CUM.can_update", canUpdate).apply();
    }
}
