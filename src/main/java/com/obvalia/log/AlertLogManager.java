/*
 * Sends alert entries straight to the shared dispatcher, one entry per call. It skips the rate
 * sampling and LogStore buffering that LogManager2.log applies. Each alert is built and sent on
 * the shared single-thread executor, so alerts go out in call order. setExtras also lets the
 * extras map override the static thresholds.
 */
package com.obvalia.log;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AlertLogManager extends LogManager2 {
    /**
     * Static, so every instance and both static setters share one value; setExtras only overwrites
     * it with positive numbers, while the setters accept any value.
     */
    private static int fpsThreshold=40;
    private static int cpuThreshold=70;

    public AlertLogManager(Context context, int appId, LogConfig logConfig, File logDir, LogDispatcher dispatcher2) {
        super(context, appId, logConfig, logDir, dispatcher2);
    }

    public void logAlert(final int logType,final String content,final String alertKey,final int alertType) {
        logAlert(logType, content, alertKey, alertType, null);
    }

    public void logAlert(final int logType, final String content, final String alertKey, final int alertType, final LogReporter.ResultCallback resultCallback) {
        Runnable task = new Runnable() {

            public void run() {
                // extras is read here on the executor thread, so a setExtras call made after
                // logAlert but before this task runs still shapes the entry.
                LogItem item = createAlertEntry(appContext, appId, logType, content, alertKey, alertType, extras);
                
                // A null callback is replaced by a no-op one so the dispatcher always receives a
                // non-null callback.
                if (resultCallback == null) {
                    sendLog(item, new LogReporter.ResultCallback() {
                        @Override
                        public void onError(String message) {}

						@Override
						public void onSuccess(List<LogConfig> logConfig,
								Map<String, Object> extraReturned) {}
                    });
                    
                } else {
                	sendLog(item, resultCallback);
                }
            }
        };

        executor.execute(task);
    }
    
    private void sendLog(LogItem item, LogReporter.ResultCallback callback) {
    	// Goes out as a single-element list under this manager's appId.
    	dispatcher.dispatch(appId, Collections.singletonList(item), callback);
    }

    @Override
    public void setExtras(Map<String, Object> extras) {
        super.setExtras(extras);
        if (extras.containsKey("cpu")) {
            // The value must be an Integer; any other type throws ClassCastException here, after
            // super.setExtras has already stored the map.
            int cpu = (Integer)extras.get("cpu");
            if (cpu > 0) {
                cpuThreshold = cpu;
            }
        }

        if (extras.containsKey("fps")) {
            int fps = (Integer)extras.get("fps");
            if (fps > 0) {
                fpsThreshold = fps;
            }
        }

        if (extras.containsKey("block")) {
            int block = (Integer)extras.get("block");
            // Zero or negative block values are ignored.
            if (block > 0) {
                com.github.a.a.a_2.a(block);
            }
        }
    }

    public static void setFpsThreshold(int fpsThreshold) {
        AlertLogManager.fpsThreshold = fpsThreshold;
    }

    public static void setCpuThreshold(int cpuThreshold) {
        AlertLogManager.cpuThreshold = cpuThreshold;
    }

    /**
     * Same fields as LogManager2.createLogEntry plus alertKey and alertType: "logtype" holds the
     * appId, "subtype" the caller's logType, and appver and buildver both carry appVersion.
     */
    private static final LogItem createAlertEntry(Context context, int appId, int logType, String content, String alertKey, int alertType, Map<String, Object> extras) {
        LogItem item = new LogItem();
        item.setId(String.valueOf(nextId()));
        item.setClientTs(System.currentTimeMillis());
        item.put("uid",extras.get("uid"));
        item.put("did", extras.get("did"));
        item.put("localip", extras.get("localip"));

        item.put("appver", appVersion);
        item.put("buildver", appVersion);
        item.put("pf", 0);
        item.put("osver", osVersion);
        item.put("model", Build.MODEL);

        item.put("logtype", appId);
        item.put("subtype", logType);

        item.put("nettype", getNetworkType3(context));
        
        item.put("content", content);
        item.put("alertKey", alertKey);
        item.put("alertType", alertType);

        return item;
    }
}
