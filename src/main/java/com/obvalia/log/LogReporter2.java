/*
 * Static entry points that turn app events into JSON strings and pass each, with an integer code,
 * to a LogManager2 returned by one of LogManager's typed getters (type 2, 4, 7, 11 or 12). init
 * must run first: it registers a ContextLogger with the given base URL in the LogManager singleton
 * and applies the current user id and device id. When a getter returns null, the call is silently
 * dropped. JSON errors are written to the Android log, printed, or ignored rather than thrown. The
 * exception is logModuleMessage, which throws on null arguments. Several payloads carry
 * SyncTime.lastTime as their "session" value.
 */
package com.obvalia.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvalia.utils.BaseRecord;
import com.obvalia.utils.Logger;
import com.obvalia.utils.RuntimeMode;
import com.obvalia.utils.SyncTime;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReporter2 {
    // 添加埋点管理器
    public static void init(Context context, String url) {
        // The reporter is built and given its base URL before manager.init receives it, and
        // setUser is called only after that registration.
        final LogManager manager = LogManager.getInstance();

        LogReporter logReporter = new ContextLogger(context);
        logReporter.setBaseUrl(url);
        manager.init(context, logReporter);
        // This variable holds the device id from the runtime helper, not the record's user id. It
        // is read once and reused unchanged by the listener below.
        final String userId = RuntimeMode.getHelper().getDeviceId();
        final BaseRecord record = RuntimeMode.getCurrentRecord();
        manager.setUser(record.getUserId(), userId);

        // Each time the record completes, setUser runs again with a fresh record.getUserId(), so a
        // user id that changes later reaches the manager. The device id stays the value captured
        // above.
        record.addRecordListener(new BaseRecord.RecordListener() {

            @Override
            public void onComplete() {
                manager.setUser(record.getUserId(), userId);
            }

        });
    }

    public static void reportEvent(String name, ParamMap param) {
        // A null or empty name drops the event after a debug log, so callers get no exception.
        if (name == null || name.length() ==0) {
            Logger.debug("name should not be empty");
            return;
        }

        LogManager2 logManager = LogManager.getType4Logger();
        if (logManager != null) {
            // Caller parameters are nested under "param", next to "name". For example, name
            // "click" with {id:5} becomes {"name":"click","param":{"id":5}}, logged with code 0.
            // Nested ParamMaps, Lists and Maps are expanded by ParamMap.mapToJson.
            ParamMap map = new ParamMap();
            map.put("name", name);
            if (param != null) map.put("param", param);
            logManager.log(0, map.toJsonObject().toString());
        }
    }

    public static void logModuleMessage(String module, String msg) {
        // Only null is rejected here, with a RuntimeException; empty strings are logged as-is.
        if (module == null || msg == null) {
            throw new RuntimeException("module and msg should not be null");
        }

        LogManager2 logManager = LogManager.getType2Logger();
        if (logManager == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("m", module);
            obj.put("msg", msg);
            logManager.log(0, obj.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }
    }

    /**
     * Forwards to LogHelper and bypasses the typed loggers used by the other methods.
     */
    public static void logModule(String module, String msg) {
        LogHelper.log(module, msg);
    }


    public static void logEventTag(String event, String tag) {
        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }

        try {

            JSONObject obj = new JSONObject();
            // With Android's org.json, putting a null value removes the key, so a null event or
            // tag is just absent from "param".
            JSONObject param =new JSONObject();
            param.put("event", event);
            param.put("tag", tag);
            obj.put("param", param);
            logManager.log(3, obj.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }
    }


    public static void logObjectRef(String refObj, String obj) {
        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            // Null or empty references become "", so "refobj" and "obj" are always present, unlike
            // in logRefEvent, which drops such calls.
            jsonObj.put("refobj", TextUtils.isEmpty(refObj) ? "" : refObj);
            jsonObj.put("obj", TextUtils.isEmpty(obj) ? "" : obj);
            jsonObj.put("session", SyncTime.lastTime);
            logManager.log(1, jsonObj.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }
    }

    public static void logStayTime(String obj, int stayTime) {
        // Only an empty object is rejected; stayTime is not range-checked, so 0 or negative values
        // are logged as given.
        if (TextUtils.isEmpty(obj)) {
            return;
        }

        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("obj", obj);
            jsonObj.put("stayseconds", stayTime);
            jsonObj.put("session", SyncTime.lastTime);
            logManager.log(2, jsonObj.toString());
        } catch (JSONException e) {
            Log.e("TKLog", e.getMessage());
        }
    }

    public static void logRefEvent(String obj, String refObj) {
        // Both ids are required. If building the JSON fails, the event is dropped without any log
        // entry.
        if (TextUtils.isEmpty(obj) || TextUtils.isEmpty(refObj)) {
            return;
        }

        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("obj", obj);
            jsonObj.put("refobj", refObj);
            jsonObj.put("session", SyncTime.lastTime);
            logManager.log(4, jsonObj.toString());
        } catch (JSONException e) {
        }
    }

    public static void logObjectId(long obj) {
        // Zero is treated as "no object" and skipped. This payload has no session field and uses
        // code 6.
        if (obj == 0) {
            return;
        }

        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put( "obj",obj);
            logManager.log(6, jsonObj.toString());
        } catch (JSONException e) {
        }
    }

    public static void logSessionStart() {
        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            // Session start and end share code 5 and are told apart only by param.type: 1 here, 2
            // in logSessionEnd.
            obj.put("type", 1);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("param", obj);
            logManager.log(5, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logSessionEnd(String refObj) {
        LogManager2 logManager = LogManager.getType7Logger();
        if (logManager == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("type", 2);
            JSONObject jsonObj = new JSONObject();
            // A null refObj leaves "refobj" out, because put with null removes the key.
            jsonObj.put("refobj", refObj);
            jsonObj.put("param", obj);
            logManager.log(5, jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportContainerResource(String url, long startTime,  int responseCode, String responseError, long resLength) {
        // The logger is looked up before the inputs are checked, so with no type-12 logger even
        // valid input is dropped.
        LogManager2 logManager = LogManager.getType12Logger();
        if (logManager == null) {
            return;
        }

        // An empty url or a negative resLength drops the record; resLength 0 is still reported.
        if (TextUtils.isEmpty(url) || resLength <0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("url", url);
            obj.put("timestamp", startTime);
            obj.put("type", "container");
            obj.put("responseCode", responseCode);
            obj.put("responseError", responseError);
            obj.put("resourceType", "container");
            // resLength is stored under "responseTime", and both "type" and "resourceType" are the
            // constant "container".
            obj.put("responseTime", resLength);
            logManager.log(1210, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public static void logNetStats(Map<StatLogManager.CountKey, StatLogManager.Counter> stats, long now) {
        LogManager2 logManager = LogManager.getType11Logger();
        if (logManager == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            // The reported window is the minute before now: now 120000 gives begints 60000 and
            // endts 120000.
            obj.put("begints", now - 60 * 1000);
            obj.put("endts", now);
            JSONArray array = new JSONArray();
            Iterator<StatLogManager.CountKey> keys = stats.keySet().iterator();
            while (keys.hasNext()) {
                StatLogManager.CountKey key = keys.next();
                // Keys whose counter is null produce no entry. An empty map still logs a record
                // with an empty "netstats" array.
                StatLogManager.Counter counter = stats.get(key);
                if (counter != null) {
                    JSONObject record = new JSONObject();
                    // The key's module, event and detail are written as protocol, domain and ip.
                    record.put("protocol", key.getModule());
                    record.put("domain", key.getEvent());
                    record.put("ip", key.getDetail());
                    record.put("succcount", counter.getSuccessCount());
                    record.put("failcount", counter.getFailureCount());
                    array.put(record);
                }
            }
            obj.put("netstats", array);
            logManager.log(11001, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Overrides buildBaseParams so that the base parameters are exactly what
     * getNetwork().applyParams writes into a fresh JSONObject.
     */
    private static class ContextLogger extends LogReporter {

        public ContextLogger(Context context) {
            super(context);
        }

        @Override
        protected JSONObject buildBaseParams() {
            JSONObject json = new JSONObject();
            getNetwork().applyParams(json);
            return json;
        }
    }

}
