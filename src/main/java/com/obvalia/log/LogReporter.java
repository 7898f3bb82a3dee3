/*
 * Talks to the log server through NetworkClient: report uploads a batch of one log type as
 * gzip-compressed JSON, and fetchConfig requests the current configs. Both responses go through
 * processResponse, which turns the ent.items array into LogConfig objects and collects clientip
 * and the performance values into the extra map passed to ResultCallback. setBaseUrl must be
 * called before either request, and a subclass can add common fields by overriding
 * buildBaseParams.
 */
package com.obvalia.log;

import android.content.Context;
import android.util.Log;

import com.obvalia.network.NetworkClient;
import com.obvalia.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传和配置拉取
 */
public class LogReporter {

    /**
     * Prefix for both endpoint URLs; null until setBaseUrl is called.
     */
    private String baseUrl;
    private NetworkClient network;

    public NetworkClient getNetwork() {
        return network;
    }

    public LogReporter(Context context) {
        network = NetworkClient.getInstance(context);
    }


    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * A null list sends nothing. The body is the base params plus logtype, data as an array
     * holding each item's JSON string, and a header object filled by NetworkClient.applyParams. If
     * building, encoding or compressing fails, the method returns without sending and without
     * calling the callback.
     */
    public void report(int logType, List<LogItem> logs, final ResultCallback callback) {
        if (logs != null) {
            String url = baseUrl + "/report/log/data";
            JSONObject jo;
            Log.d("LogReporter", "reportLogs type: " + logType + " size: " + logs.size());
            Logger.debug("reportLogs type: " + logType + " size: " + logs.size());
            try {
                JSONObject jsonObject = buildBaseParams();
                if (jsonObject != null) {
                    // Copied through its string form, so the fields added for this request do not
                    // change the object that buildBaseParams returned.
                    jo = new JSONObject(jsonObject.toString());
                } else {
                    jo = new JSONObject();
                }
                jo.put("logtype", logType);
                JSONArray array = new JSONArray();
                for (int i = 0, size = logs.size(); i < size; i++) {
                    String json = logs.get(i).toJson();
                    array.put(json);
                }
                jo.put("data", array);
                JSONObject header = new JSONObject();
                network.applyParams(header);
                jo.put("header", header);
            } catch (JSONException e) {
                Log.e("LogReporter", e.getMessage());
                return;
            }
            byte[] buffer;
            try {
                buffer = jo.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("LogReporter", e.getMessage());
                return;
            } catch (OutOfMemoryError e) {
                return;
            }
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Closing the GZIP stream writes its trailer, which is why toByteArray is read
                // only after close.
                GZIPOutputStream stream = new GZIPOutputStream(output);
                stream.write(buffer);
                stream.close();
                buffer = output.toByteArray();
            } catch (IOException e) {
                Log.e("LogReporter", e.getMessage());
                return;
            }
            network.postBytesAsync(url, buffer, new NetworkClient.HttpRequest.ResultCallback() {
                @Override
                public void onResult(NetworkClient.HttpResult result) {
                    Log.d("LogReporter", "report completed");
                    Logger.debug("report completed");
                    processResponse(result, callback);
                }
            });
        }
    }

    public void fetchConfig(final ResultCallback callback) {
        // Posts the base params, or an empty object when buildBaseParams returns null, to baseUrl
        // + "/report/log/config".
        String url = baseUrl + "/report/log/config";
        JSONObject jo = null;
        try {
            JSONObject jsonObject = buildBaseParams();
            if (jsonObject != null) {
                jo = new JSONObject(jsonObject.toString());
            } else {
                jo = new JSONObject();
            }
        } catch (JSONException e) {
            Log.e("LogReporter", e.getMessage());
        }
        network.postJsonAsync(url, jo, new NetworkClient.HttpRequest.ResultCallback() {
            @Override
            public void onResult(NetworkClient.HttpResult result) {
                Log.d("LogReporter", "get config completed");
                processResponse(result, callback);
            }
        });
    }

    private void processResponse(NetworkClient.HttpResult result, ResultCallback callback) {
        // A failed request calls onError with the error message. On success, missing performance
        // values become 0, configs come from ent.items through LogConfig.fromJsonArray (an empty
        // list when absent), and clientip comes from ent. Whenever a callback is given, the extra
        // map carries fps, cpu and block, which LogManager.updateConfigs casts to int.
        if (!result.success) {
            Log.d("LogReporter", "process response error : " + result.errorMessage());
            if (callback != null) {
                callback.onError(result.errorMessage());
            }
        } else {
            JSONObject json = result.data;
            int fps = 0;
            int cpu = 0;
            int block = 0;
            JSONObject per = json.optJSONObject("performance");
            if (per != null) {
                fps = per.optInt("fps");
                cpu = per.optInt("cpu");
                block = per.optInt("block");
            }
            JSONObject ent = json.optJSONObject("ent");
            JSONArray array = ent.optJSONArray("items");
            Log.d("LogReporter", "process response : " + array);
            Logger.debug("process response : " + array);
            List<LogConfig> configs = LogConfig.fromJsonArray(array);
            String ip = ent.optString("clientip");
            if (callback != null) {
                Map<String, Object> extra = new HashMap<>();
                if (ip != null) {
                    extra.put("clientip", ip);
                }
                extra.put("fps", fps);
                extra.put("cpu", cpu);
                extra.put("block", block);
                callback.onSuccess(configs, extra);
            }
        }
    }

    /**
     * Returns null here, which report and fetchConfig treat as an empty object; a subclass can
     * override it to add fields to every request.
     */
    protected JSONObject buildBaseParams() {
        return null;
    }

    public interface ResultCallback {
        void onSuccess(List<LogConfig> configs, Map<String, Object> extra); // extra包含clientip、fps、cpu、block
        void onError(String error);
    }

}
