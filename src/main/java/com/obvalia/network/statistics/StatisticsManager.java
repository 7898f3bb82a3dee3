/*
 * Buckets recorded values into groups keyed by type and extra data, and only types that have a
 * registered config are recorded. A task on the main looper turns all groups into one report
 * covering the time from the previous report until now. It hands that report to
 * StatisticsReporter, then discards the groups and schedules itself again.
 */
package com.obvalia.network.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager {
    private static StatisticsManager instance = null;

    private Context context;
    private String appId;
    /**
     * A later config with the same type replaces an earlier one.
     */
    private HashMap<Integer, StatisticsConfig> configs = new HashMap<>();

    /**
     * Keys come from buildKey, and the groups last only until the next report that succeeds.
     */
    private HashMap<String, StatisticsGroup> groups = new HashMap<>();
    /**
     * Seconds since the epoch, the same unit as currentTime in reportTask; the value starts at
     * zero.
     */
    private long lastReportTime;
    private long reportIntervalMs = 60 * 1000;

    private final JSONObject commonData = new JSONObject();
    private StatisticsReporter reporter;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // Removing any already-posted copy first keeps a single scheduled run, even if run is
            // also called directly.
            handler.removeCallbacks(reportTask);

            // Divided to seconds so the start and end times share the unit of lastReportTime.
            long currentTime = System.currentTimeMillis() / 1000;
            final StatisticsPeriod period = new StatisticsPeriod(lastReportTime, currentTime, new ArrayList<>(groups.values()));

            JSONObject json = new JSONObject();
            JsonMerger.copyJson(commonData, json);
            try {
                json.put("starttime", period.getStartTime());
                json.put("endtime", period.getEndTime());
                json.put("statistics", period.getStatistics());

                reporter.enqueue(json);
            } catch (JSONException e) {
                // On failure the groups, lastReportTime and schedule stay as they were, and no
                // further run is posted from here.
                return;
            }

            lastReportTime = currentTime;
            groups.clear();

            // At 60000 ms, the next report follows one minute later.
            handler.postDelayed(reportTask, reportIntervalMs);
        }
    };

    private boolean enabled = false;

    /**
     * A null context leaves every field unset and enabled false, so recordValue ignores every
     * call; getInstance builds its instance this way.
     */
    private StatisticsManager(Context context, String appId, ArrayList<StatisticsConfig> configs) {
        if (context != null) {
            this.context = context.getApplicationContext();
            this.appId = appId;
            this.reporter = new StatisticsReporter(this.context, appId);
            if (configs != null && !configs.isEmpty()) {
                for (StatisticsConfig config : configs) {
                    this.configs.put(config.getType(), config);
                }
            }
            this.enabled = true;
        }
    }

    public static StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager(null, null, null);
        }
        return instance;
    }

    /**
     * For type 3 with {"a":1} the key is type=3;extraData={"a":1}. Null and empty extra data both
     * give type=3, so they share one group.
     */
    private String buildKey(int type, JSONObject extraData) {
        String key = "type=" + type;
        if (extraData != null) {
            Iterator iterator = extraData.keys();
            if (iterator.hasNext()) {
                key += ";extraData=" + extraData.toString();
            }
        }
        return key;
    }

    public void recordValue(int type, int value, JSONObject extraData) {
        if (!enabled) {
            return;
        }

        String key = buildKey(type, extraData);
        StatisticsGroup group = groups.get(key);
        if (group == null) {
            StatisticsConfig config = configs.get(type);
            if (config == null) {
                return;
            }
            group = new StatisticsGroup(type, extraData, config.getThresholds());
        }
        // The group is put back on every call, but only the first call for a key adds a new entry.
        groups.put(key, group);
        group.tally(value);
    }
}
