/*
 * Holds the server-provided app configuration: a version number, a config object read through the
 * typed getters, and a resource object describing downloadable files. The constructor loads the
 * last saved copy from the cache directory. fetch posts the current version to the server.
 * onTaskFinished applies, saves and announces a response only when its version differs. Listeners
 * such as ResourceDownloader react to that announcement.
 */
package com.alvevel.spelling.settings;

import android.text.TextUtils;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

// 管理在线的config
public class OnlineConfig implements HttpTask.TaskCallback {
    // 监听config变化
    public interface ConfigListener {
        void onConfigChanged();
    }
    private final HashSet<ConfigListener> listeners = new HashSet<>();

    private int version;
    private JSONObject config;
    // 在线资源配置
    private JSONObject resource;

    /**
     * Holds the request in flight; while it is non-null, fetch does nothing until onTaskFinished
     * clears it.
     */
    private HttpTask request;

    public OnlineConfig() {
        loadCached();
    }

    // 加载缓存
    private void loadCached() {
        String name = getCachePath();
        // Read with the same GBK charset that saveCache writes, so the two must change together.
        JSONObject object = FileUtils.readJsonObject(new File(name), "GBK");
        applyConfig(object);
    }

    private void saveCache(JSONObject object) {
        FileUtils.writeJsonObject(object, new File(getCachePath()), "GBK");
    }

    /**
     * A null object, as from a missing or unreadable cache file, leaves earlier values in place.
     * Either way config and resource end up non-null, so the getters and ResourceDownloader read
     * them without null checks.
     */
    private void applyConfig(JSONObject object) {
        if (object != null) {
            version = object.optInt("version");
            config = object.optJSONObject("config");
            resource = object.optJSONObject("resource");
        }
        if (config == null) {
            config = new JSONObject();
        }
        if (resource == null) {
            resource = new JSONObject();
        }
    }

    private String getCachePath() {
        return AppServices.getPathManager().getCacheDir() + "OnlineConfig.dat";
    }

    public void fetch() {
        if (request == null) {
            JSONObject param = new JSONObject();
            ServerApi.onConfigResponse(param);
            try {
                // Sends the version last applied, which stays 0 when no cache was loaded.
                param.put("version", version);
            } catch (JSONException e) {
            }
            request = ServerApi.post("/appconfig/spelling/get", param, this);
        }
    }

    private JSONObject getConfig() {
        return config;
    }

    public String getString(String key) {
        return getConfig().optString(key);
    }

    public String getString(String key, String defaultValue) {
        return getConfig().optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getConfig().optInt(key, defaultValue);
    }

    public JSONObject getResource() {
        return resource;
    }

    private String getGovLogoUrl(int type, int id) {
        String key = "gov_logo_url_" + type + "_" + id;
        return getConfig().optString(key);
    }

    public String getGovLogoUrl(int id) {
        return getGovLogoUrl(0, id);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        request = null;
        JSONObject object = task.response.data;
        if (task.response.success && object != null) {
            // A response without a version keeps the current one and so counts as unchanged. For
            // example, with cached version 3 a response of 4 is applied, while 3, a missing
            // version or 0 is ignored.
            int newVersion = object.optInt("version", version);
            Logger.info("mVersion: " + version + ", version: " + newVersion);

            Logger.info("object: " + object.toString());

            if (version != newVersion && newVersion != 0) {
                applyConfig(object);
                saveCache(object);

                // Iterates over a copy, so a listener may add or remove listeners during its
                // callback without disturbing the loop.
                ArrayList<ConfigListener> listenerList = new ArrayList<>(listeners);
                for (ConfigListener listener : listenerList) {
                    listener.onConfigChanged();
                }
            }
        }
    }

    public String getWebviewDomain() {
        JSONObject configJsonObject = getConfig();
        if (configJsonObject == null) {
            return "www.webview-host.example";
        }

        String domain = configJsonObject.optString("webview_domain");
        if (TextUtils.isEmpty(domain)) {
            domain = "www.webview-host.example";
        }

        return domain;
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }
    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }
}
