/*
 * Holds the upload rules for one log type (strategy, network control, rate, storage and report
 * sizes, report delay) and converts them to and from the JSON objects that the server sends and
 * the local config file stores. fromJsonArray turns a server item list into configs. select picks
 * the config for a type from such a list, copying and adjusting a logType 0 entry or the built-in
 * default when no entry matches. Other classes read the fields only through getters; the fields
 * change only in fromJson and in select's adjusted copy.
 */
package com.obvalia.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志配置信息
 */
public class LogConfig {

    /**
     * Returns the config whose logType equals type. If none matches, it falls back to the last
     * logType 0 entry seen, or to the shared default, and adjusts that config's strategy and
     * reportDelay for the requested type. A copy of the fallback is adjusted, never the shared one.
     */
    public static LogConfig select(List<LogConfig> configs, int type) {
        // A null or empty list yields the shared default itself, unadjusted, so every type then
        // gets strategy 2 and a reportDelay of 86400.
        if (configs == null || configs.size() == 0) {
            return defaultInstance;
        }
        LogConfig fallback = defaultInstance;
        LogConfig instance = null;
        // The loop stops at the first exact match, so a logType 0 entry after it is never
        // examined. Example: for the list [type 0, type 3] and type 3, the second entry is
        // returned as is.
        for (LogConfig config : configs) {
            if (type == config.logType) {
                instance = config;
                break;
            } else if (config.logType == 0) {
                fallback = config;
            }
        }
        if (instance != null) {
            return instance;
        }
        // Adjusted on a copy, so the shared fallback keeps its values for the other types.
        try {
            // The round trip through toJson and fromJson carries all seven fields, including
            // logType, so the returned copy still holds logType 0 rather than the requested type.
            fallback = fromJson(fallback.toJson());
        } catch (JSONException e) {
            Log.e("LogConfig", e.getMessage());
        }
        // 没有对应类型的配置，则进入降级模式，这里根据日志类型做降级处理
        switch (type) {
            case 1: {
                fallback.strategy = 2;
                break;
            }
            case 2: {
                fallback.strategy = 2;
                break;
            }
            case 3: {
                fallback.strategy = 1;
                break;
            }
            // 以下日志延迟5分钟上报
            case 4:
            case 7: {
                fallback.strategy = 0;
                // 5 * 60 = 300, in the same unit as the default 1 * 24 * 60 * 60 = 86400.
                fallback.reportDelay = 5 * 60;
                break;
            }
            case 8:
            case 9:
            case 10: {
                fallback.strategy = 1;
                fallback.reportDelay = 5 * 60;
                break;
            }
        }
        return fallback;
    }

    /**
     * Fallback used when no config list exists or the list holds no logType 0 entry; select
     * returns it directly only for a null or empty list.
     */
    private static LogConfig defaultInstance = new LogConfig();

    /**
     * logtype, strategy, netcontrol and rate are required, and a missing one throws JSONException;
     * savesize, reportsize and reportdelay fall back to the field defaults of the new instance.
     */
    public static LogConfig fromJson(JSONObject jsonObject) throws JSONException {
        LogConfig logConfig = new LogConfig();
        logConfig.logType = jsonObject.getInt("logtype");
        logConfig.strategy = jsonObject.getInt("strategy");
        logConfig.netControl = jsonObject.getInt("netcontrol");
        logConfig.rate = jsonObject.getInt("rate");
        logConfig.saveSize = jsonObject.optInt("savesize", logConfig.saveSize);
        logConfig.reportSize = jsonObject.optInt("reportsize", logConfig.reportSize);
        logConfig.reportDelay = jsonObject.optInt("reportdelay", logConfig.reportDelay);
        return logConfig;
    }

    /**
     * Writes all seven fields under the keys that fromJson reads, so fromJson(toJson()) reproduces
     * the config; select relies on this to make its copy.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("logtype", logType);
            json.put("strategy", strategy);
            json.put("netcontrol", netControl);
            json.put("rate", rate);
            json.put("savesize", saveSize);
            json.put("reportsize", reportSize);
            json.put("reportdelay", reportDelay);
        } catch (JSONException e) {
            Log.e("LogConfig", e.getMessage());
        }
        return json;
    }

    /**
     * A null array gives an empty list. Parsing stops at the first malformed element, so the
     * result holds only the entries before it.
     */
    public static List<LogConfig> fromJsonArray(JSONArray jsonArray) {
        List<LogConfig> result = new ArrayList<>();
        if (jsonArray != null) {
            try {
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    LogConfig logConfig = LogConfig.fromJson(jsonObject);
                    result.add(logConfig);
                }
            } catch (JSONException e) {
                Log.e("LogConfig", e.getMessage());
            }
        }
        return result;
    }

    /**
     * These initial values are the defaults for defaultInstance and for the optional keys read in
     * fromJson.
     */
    private int logType = 0;
    private int strategy = 2;
    private int netControl = 2;
    private int rate = 100;
    private int saveSize = 5 * 1024 * 1024;
    private int reportSize = 300 * 1024;
    private int reportDelay = 1 * 24 * 60 * 60;

    public int getStrategy() {
        return strategy;
    }

    public int getNetControl() {
        return netControl;
    }

    public int getRate() {
        return rate;
    }

    public int getSaveSize() {
        return saveSize;
    }

    public int getReportSize() {
        return reportSize;
    }

    public int getReportDelay() {
        return reportDelay;
    }

    @Override
    public String toString() {
        // Same JSON form as toJson, so a logged config shows exactly what saveConfigs would write.
        return toJson().toString();
    }
}
