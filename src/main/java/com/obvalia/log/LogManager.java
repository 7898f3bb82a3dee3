/*
 * Single process-wide coordinator that creates one logger per log type, keeps the per-type configs
 * and a shared map of global fields, and runs periodic uploads. init must run first: it registers
 * with NetworkClient, restores saved configs, creates the type 1 and 11 loggers, and after 500 ms
 * fetches fresh configs and starts a 60 s flush timer on the main looper. Loggers hand batches to
 * the dispatcher, which calls LogReporter.report. Each successful report or fetch goes to
 * updateConfigs, which updates global fields, saves configs and pushes them to every existing
 * logger.
 */
package com.obvalia.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvalia.network.NetworkClient;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过获取该类统一管理日志
 */
public class LogManager implements NetworkClient.ErrorListener, NetworkClient.HostListener {

    private static LogManager instance = new LogManager();

    private volatile Context context;
    private LogReporter reporter;
    /**
     * Keyed by log type; a ConcurrentHashMap so that flush and the timer can iterate while
     * getLogger adds entries.
     */
    private Map<Integer, LogManager2> loggers = new ConcurrentHashMap<>();
    /**
     * Global fields such as localip, uid, did, cpu, fps and block, handed to every logger through
     * setExtras; localip starts with the placeholder set in the constructor.
     */
    private Map<String, Object> globalInfo = new HashMap<>();
    private File logDir;
    // 还原和保存日志配置文件
    private volatile List<LogConfig> configs;
    private volatile boolean initialized = false;
    /**
     * Shared by all loggers. It calls the caller's callback first and then applies the server's
     * configs, so each successful upload can change the rules used by later uploads.
     */
    private LogManager2.LogDispatcher listener = new LogManager2.LogDispatcher() {
        @Override
        public void dispatch(int logType, List<LogItem> logs, LogReporter.ResultCallback callback) {
            reporter.report(logType, logs, new LogReporter.ResultCallback() {
                @Override
                public void onSuccess(List<LogConfig> logConfigs, Map<String, Object> result) {
                    if (callback != null) {
                        callback.onSuccess(logConfigs, result);
                    }
                    updateConfigs(logConfigs, result);
                }

                @Override
                public void onError(String error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        }
    };

    private LogManager() {
        globalInfo.put("localip", "unknown"); // 降级用IP，先给一个默认值
    }

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * Order matters: logDir must exist before restoreConfigs reads from it, and configs must be
     * restored before getEventLogger and getType11Logger so those loggers are built with the saved
     * rules instead of the defaults.
     */
    public void init(Context context, LogReporter reporter) {
        NetworkClient.setHostListener(this);
        NetworkClient.setErrorListener(this);
        this.context = context.getApplicationContext();
        // Plain string concatenation with the files-dir path; the config file and one file per log
        // type live inside this directory.
        logDir = new File(PathManager.getInstance().getFilesDir() + "logs");
        if (!logDir.exists())
            logDir.mkdir();
        this.reporter = reporter;
        restoreConfigs();

        // 初始化主要日志器
        getEventLogger();
        getType11Logger();

        // The handler is created only here, so scheduleFlush and flushTask cannot run before init.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A failed fetch is ignored; loggers keep the restored or default configs until a
                // later report succeeds.
                LogManager.this.reporter.fetchConfig(new LogReporter.ResultCallback() {
                    @Override
                    public void onSuccess(List<LogConfig> logConfigs, Map<String, Object> result) {
                        updateConfigs(logConfigs, result);
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
                // Starts the 60 s cycle, which flushTask then renews on each run.
                scheduleFlush();
            }
        }, 500);
    }

    public void setUser(long uid, String did) {
        // Both values are written under one lock on globalInfo so they change together.
        synchronized (globalInfo) {
            globalInfo.put("uid", uid);
            globalInfo.put("did", did);
        }
    }

    @Nullable
    public LogManager2 getLogger(int type) {
        // Locked so that two callers asking for the same new type create only one logger. Types
        // without a case in createLogger yield null.
        synchronized (this) {
            LogManager2 l = loggers.get(type);
            if (l == null) {
                l = createLogger(type);
                loggers.put(type, l);
            }
            return l;
        }
    }

    public void flush(int type) {
        // Type 0 consolidates every logger created so far without creating any; any other type
        // first creates its logger if needed.
        if (type == 0) {
            Set<Integer> logIds = loggers.keySet();
            for (int logId : logIds) {
                loggers.get(logId).consolidate();
            }
        } else {
            LogManager2 logger = getLogger(type);
            if (logger != null) {
                logger.consolidate();
            }
        }
    }

    public static NetworkLogger getEventLogger() {
        // The cast holds because createLogger builds a NetworkLogger for type 1.
        return (NetworkLogger) LogManager.getInstance().getLogger(1);
    }

    public static LogManager2 getType2Logger() {
        return LogManager.getInstance().getLogger(2);
    }

    public static LogManager2 getType3Logger() {
        return LogManager.getInstance().getLogger(3);
    }

    public static LogManager2 getType4Logger() {
        return LogManager.getInstance().getLogger(4);
    }

    public static LogManager2 getType5Logger() {
        return LogManager.getInstance().getLogger(5);
    }

    public static LogManager2 getType7Logger() {
        return LogManager.getInstance().getLogger(7);
    }

    public static StatLogManager getType11Logger() {
        // Type 11 is obtained through StatLogManager.getInstance rather than a constructor, which
        // is why this cast holds.
        return (StatLogManager) LogManager.getInstance().getLogger(11);
    }

    public static LogManager2 getType12Logger() {
        return LogManager.getInstance().getLogger(12);
    }

    private void scheduleFlush() {
        // Removing before posting keeps at most one pending flushTask, so a repeated call restarts
        // the 60 s delay instead of adding a second timer.
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, 60 * 1000);
    }

    private LogManager2 createLogger(int type) {
        // The config comes from the current list, so a logger created before the first fetch uses
        // the restored or fallback config until applyConfigsToLoggers replaces it.
        LogConfig config = LogConfig.select(configs, type);
        File file = logFile(type);
        LogManager2 instance = null;
        // Type 1 gets NetworkLogger and type 11 gets StatLogManager; types 3, 5 and 6 get
        // AlertLogManager; types 2, 4, 7, 8, 9, 10 and 12 get the plain LogManager2. Any other
        // type leaves instance null.
        switch (type) {
            case 1: {
                instance = new NetworkLogger(this.context, type, config, file, listener);
                break;
            }
            case 2: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
            case 3: {
                instance = new AlertLogManager(this.context, type, config, file, listener);
                break;
            }
            case 4: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
            case 5: {
                instance = new AlertLogManager(this.context, type, config, file, listener);
                break;
            }
            case 6: {
                instance = new AlertLogManager(this.context, type, config, file, listener);
                break;
            }
            case 7: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
            case 8: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
            case 9: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
            case 10: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
            case 11: {
                instance = StatLogManager.getInstance(this.context, type, config, file, listener);
                break;
            }
            case 12: {
                instance = new LogManager2(this.context, type, config, file, listener);
                break;
            }
        }

        if (instance != null) {
            instance.setExtras(globalInfo);
        }
        return instance;
    }

    /**
     * Reads the file written by saveConfigs: a 4-byte big-endian length, then that many UTF-8
     * bytes of JSON. A missing file leaves configs null and localip at its placeholder. A missing
     * clientip or configs key throws before anything is assigned, so a broken file changes
     * nothing.
     */
    private void restoreConfigs() {
        try {
            File file = new File(logDir, "config");
            if (file.exists()) {
                RandomAccessFile rf = new RandomAccessFile(file, "r");
                byte[] buffer;
                try {
                    int length = rf.readInt();
                    buffer = new byte[length];
                    rf.readFully(buffer);
                } finally {
                    rf.close();
                }
                String json = new String(buffer, "utf-8");
                JSONObject jsonObject = new JSONObject(json);
                String ip = jsonObject.getString("clientip");
                int cpu = jsonObject.optInt("cpu");
                int fps = jsonObject.optInt("fps");
                int block = jsonObject.optInt("block");
                JSONArray jsonArray = jsonObject.getJSONArray("configs");
                // restore config
                List<LogConfig> list = new ArrayList<>();
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject json_ = jsonArray.getJSONObject(i);
                    LogConfig config = LogConfig.fromJson(json_);
                    list.add(config);
                }
                this.configs = list;
                // global params
                this.globalInfo.put("localip", ip);
                // Only positive values are restored; optInt gives 0 for a missing key, and that is
                // skipped.
                if (cpu > 0) {
                    this.globalInfo.put("cpu", cpu);
                }
                if (fps > 0) {
                    this.globalInfo.put("fps", fps);
                }
                if (block > 0) {
                    this.globalInfo.put("block", block);
                }
            }
        } catch (IOException e) {
            Log.e("LogManager", "restoreConfigs io exception: " + e);
        } catch (JSONException e) {
            Log.e("LogManager", "restoreConfigs json exception: " + e);
        }
    }

    /**
     * Writes the configs (an empty array when there are none), localip under the clientip key, and
     * any cpu, fps and block values to logDir/config in the format that restoreConfigs reads.
     */
    private void saveConfigs() {
        try {
            JSONObject jsonObject = new JSONObject();
            // save config
            JSONArray jsonArray = new JSONArray();
            int size = this.configs == null ? 0 : this.configs.size();
            for (int i = 0; i < size; i++) {
                LogConfig config = this.configs.get(i);
                JSONObject js = config.toJson();
                jsonArray.put(js);
            }
            jsonObject.put("configs", jsonArray);
            // save global params
            jsonObject.put("clientip", globalInfo.get("localip"));
            if (globalInfo.containsKey("cpu")) {
                jsonObject.put("cpu", globalInfo.get("cpu"));
            }
            if (globalInfo.containsKey("fps")) {
                jsonObject.put("fps", globalInfo.get("fps"));
            }
            if (globalInfo.containsKey("block")) {
                jsonObject.put("block", globalInfo.get("block"));
            }
            // save json to file
            File file = new File(logDir, "config");
            // Deleted first because RandomAccessFile in "rw" mode does not truncate, and shorter
            // new content would otherwise leave old bytes at the end.
            if (file.exists()) {
                file.delete();
            }
            RandomAccessFile rf = new RandomAccessFile(file, "rw");
            try {
                byte[] buffer = jsonObject.toString().getBytes("utf-8");
                rf.writeInt(buffer.length);
                rf.write(buffer);
            } finally {
                rf.close();
            }

        } catch (JSONException e) {
            Log.e("LogManager", "saveConfigs json exception: " + e);
        } catch (IOException e) {
            Log.e("LogManager", "saveConfigs io exception: " + e);
        }
    }

    private File logFile(int type) {
        // One file per type, named by its number, for example logDir/3 for type 3.
        return new File(logDir, String.valueOf(type));
    }

    private void applyConfigsToLoggers() {
        // Every existing logger gets the global map again and a config chosen by LogConfig.select,
        // so types with no server entry get the adjusted fallback.
        for (int type : this.loggers.keySet()) {
            LogManager2 logger = this.loggers.get(type);
            logger.setExtras(this.globalInfo);
            logger.setConfig(LogConfig.select(this.configs, type));
        }
    }

    /**
     * Receives the extra map from LogReporter.processResponse, which holds cpu, fps and block as
     * ints; a value of 0 leaves the previous one in place. The new list replaces configs even when
     * empty, and it is saved to disk before the loggers are updated.
     */
    private void updateConfigs(List<LogConfig> logConfigs, Map<String, Object> result) {
        // client ip
        String ip = (String) result.get("clientip");
        if (ip != null) {
            this.globalInfo.put("localip", ip);
        }
        // cpu
        int cpu = (int) result.get("cpu");
        if (cpu > 0) {
            this.globalInfo.put("cpu", cpu);
        }
        // fps
        int fps = (int) result.get("fps");
        if (fps > 0) {
            this.globalInfo.put("fps", fps);
        }
        // block level
        int block = (int) result.get("block");
        if (block > 0) {
            this.globalInfo.put("block", block);
        }
        // store config to disk
        this.configs = logConfigs;
        saveConfigs();
        // send config to all loggers
        applyConfigsToLoggers();
    }

    @Override
    public void onError(String error) {
        // NetworkClient errors are passed on under the label "download".
        LogReporter2.logModule("download", error);
    }

    @Override
    public void onHostChanged(String host) {

    }

    /* ----------------------- 日志定时上传 -------------------- */

    private Handler handler;

    /**
     * Every minute, each existing logger decides for itself whether to upload; then LogManager2's
     * own schedule and this timer are both renewed.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            for (int logType : loggers.keySet()) {
                LogManager2 logger = loggers.get(logType);
                logger.flushIfNeeded();
            }
            LogManager2.scheduleFlush();
            scheduleFlush();
        }
    };

}
