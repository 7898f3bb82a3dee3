/*
 * Wraps a string-keyed map of log fields that is serialized as one flat JSON object, both for
 * upload and for storage. put creates the map on first use, fromJson rebuilds an item from a JSON
 * string, and the accessors for clientts and id are built on put and get.
 */
package com.obvalia.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogItem {

    /**
     * Stays null until put or fromJson runs; get tolerates that.
     */
    private Map<String, Object> data;

    /**
     * Each map entry becomes one JSON member; the result is null if the JSON library rejects a
     * value.
     */
    public String toJson() {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            for (String key : data.keySet()) {
                json.put(key, data.get(key));
            }
            result = json.toString();
        } catch (JSONException e) {
            Log.e("LogItem", e.getMessage());
        }
        return result;
    }

    /**
     * Null or empty input, or text that is not a JSON object, returns null rather than an empty
     * item. Values keep the types the JSON parser produced, such as Integer for small numbers.
     */
    public static LogItem fromJson(String json) {
        LogItem result = null;
        if (json != null && json.length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                result = new LogItem();
                Iterator<String> iterator = jsonObject.keys();
                Map<String, Object> data = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    data.put(key, jsonObject.get(key));
                }
                result.data = data;
            } catch (JSONException e) {
                Log.e("LogItem", e.getMessage());
                result = null;
            }
        }
        return result;
    }

    public void put(String key, Object obj) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(key, obj);
    }

    public Object get(String key) {
        return data == null ? null : data.get(key);
    }

    public void setClientTs(long timestamp) {
        put("clientts", timestamp);
    }

    // setClientTs写入的是Long类型，
    // 经过JSON解析后的clientts可能是Integer类型，两种都需要处理
    public long getClientTs() {
        // An item filled by setClientTs(5) holds Long 5, while the same item after toJson and
        // fromJson holds Integer 5; both return 5. A missing key returns 0.
        Object obj = data.get("clientts");
        long ts = 0;
        if (obj instanceof Integer) {
            ts = (int) obj;
        } else {
            ts = ((Long) data.get("clientts") == null) ? 0 : (Long) data.get("clientts");
        }
        return ts;
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getId() {
        // The cast requires a String value; an id parsed from JSON as a number would throw
        // ClassCastException.
        return (String) get("id");
    }

    @Override
    public String toString() {
        return toJson();
    }
}
