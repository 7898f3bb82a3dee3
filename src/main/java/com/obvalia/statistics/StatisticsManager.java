/*
 * Keeps a bounded history of activity lifecycle records and derives two reports from it. A page
 * transition is reported when a resume follows a recent pause of a different activity, or follows
 * a first create. Stay time is measured from an activity's last resume to its pause. Report names
 * use the tag taken from router history at start time when one exists. Activities whose names
 * contain MainActivity are never recorded.
 */
package com.obvalia.statistics;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.obvalia.log.LogReporter2;
import com.obvalia.route.Router;

import java.util.ArrayList;
import java.util.List;

public class StatisticsManager {
    private static volatile StatisticsManager instance;
    /**
     * Oldest first, and kept bounded by trimRecords.
     */
    private List<StatRecord> records = new ArrayList<>();

    private StatisticsManager() {

    }

    public static StatisticsManager getInstance() {
        if (instance == null) {
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }

        return instance;
    }

    public void recordCreate(String activityName) {
        StatRecord record = new StatRecord();
        record.setActivityName(activityName);
        record.setType(0);
        record.setTime(System.currentTimeMillis());
        addRecord(record);
    }

    public void recordStart(String activityName) {
        String tag = null;

        // A router history entry for this activity supplies the tag and is then removed, so each
        // entry tags only one start.
        String historyTag = Router.getInstance().findHistoryUrl(activityName);
        if (!TextUtils.isEmpty(historyTag)) {
            Router.getInstance().removeHistory(new Pair<String, String>(activityName, historyTag));
            tag = historyTag;
        }

        StatRecord record = new StatRecord();
        record.setActivityName(activityName);
        record.setTag(tag);
        record.setType(1);
        record.setTime(System.currentTimeMillis());
        addRecord(record);
    }

    public void recordResume(String activityName) {
        StatRecord record = new StatRecord();
        record.setActivityName(activityName);
        record.setType(2);
        record.setTime(System.currentTimeMillis());
        // Exactly two records means a first create and start. For example, create A, start A, then
        // resume A reports a transition from an empty name to A.
        if (records.size() == 2) {
            StatRecord last = records.get(0);
            if (last != null && last.getActivityName().equals(activityName) && last.getType() == 0) {
                reportTransition(null, record);
            }
        } else if (records.size() >= 3) {
            StatRecord last = records.get(records.size() - 1);
            if (!tryReportTransition(last, record, activityName)) {
                last = records.get(records.size() - 2);
                if (!tryReportTransition(last, record, activityName)) {
                    last = records.get(records.size() - 3);
                    tryReportTransition(last, record, activityName);
                }
            }
        }

        // Added after the look-back, so the scan never sees this resume itself.
        addRecord(record);
    }

    private boolean tryReportTransition(StatRecord last, StatRecord record, String activityName) {
        boolean result = false;

        // A match needs a pause of a different activity, and a target containing MainActivity is
        // never reported; false lets the caller look one record further back.
        if (last != null && !last.getActivityName().equals(activityName) && last.getType() == 3) {
            if (!activityName.contains("MainActivity")) {
                reportTransition(last, record);
                result = true;
            }
        }

        return result;
    }

    public void recordPause(String activityName) {
        StatRecord record = new StatRecord();
        record.setActivityName(activityName);
        record.setType(3);
        record.setTime(System.currentTimeMillis());
        addRecord(record);

        // Searches newest first for this activity's last resume; the pause just added is skipped
        // because of its type.
        for (int i = records.size() - 1; i >= 0; i--) {
            StatRecord last = records.get(i);
            if (last.getActivityName().equals(activityName) && last.getType() == 2) {
                long stay = record.getTime() - last.getTime();
                reportStayTime(record, stay);
                break;
            }
        }
    }

    public void recordStop(String activityName) {
        StatRecord record = new StatRecord();
        record.setActivityName(activityName);
        record.setType(4);
        record.setTime(System.currentTimeMillis());
        addRecord(record);
    }

    private void reportTransition(StatRecord last, StatRecord now) {
        if (now != null) {
            String sFrom = resolveName(last);
            String sTo = resolveName(now);

            Log.e("statistics", "  from = " + sFrom + " to = " + sTo);
            LogReporter2.logObjectRef(sFrom, sTo);
        }
    }

    private String resolveName(StatRecord record) {
        String result = "";
        if (record != null) {
            result = record.getActivityName();
            // The activity's latest start record decides: a non-empty tag replaces the name,
            // otherwise the name stays. A null record resolves to an empty string.
            for (int i = records.size() - 1; i >= 0; i--) {
                StatRecord tmp = records.get(i);
                if (tmp != null && tmp.getActivityName().equals(record.getActivityName())) {
                    if (tmp.getType() == 1) {
                        if (!TextUtils.isEmpty(tmp.getTag())) {
                            result = tmp.getTag();
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same lookup as resolveName, but returns null when there is no start record or no tag.
     */
    public String findTag(String activityName) {
        String result = null;
        if (!TextUtils.isEmpty(activityName)) {
            for (int i = records.size() - 1; i >= 0; i--) {
                StatRecord tmp = records.get(i);
                if (tmp != null && tmp.getActivityName().equals(activityName) && tmp.getType() == 1) {
                    if (!TextUtils.isEmpty(tmp.getTag())) {
                        result = tmp.getTag();
                    }
                    break;
                }
            }
        }

        return result;
    }

    private void reportStayTime(StatRecord record, long stay) {
        // Negative spans are dropped, and so are activities whose names contain MainActivity.
        if (stay >= 0 && record != null && !record.getActivityName().contains("MainActivity")) {
            String activity = resolveName(record);

            // The cast applies before the division, so 4500 ms is reported as 4 seconds.
            Log.e("statistics", "  activity = " + activity + " stay = " + (int) stay / 1000);
            LogReporter2.logStayTime(activity, (int) stay / 1000);
        }
    }

    private void addRecord(StatRecord record) {
        if (record != null && !record.getActivityName().contains("MainActivity")) {
            records.add(record);
            trimRecords();
        }
    }

    private void trimRecords() {
        if (records.size() >= 100) {
            // At 100 records the oldest 40 are removed, leaving 60 recent records for the
            // look-backs above.
            records.subList(0, 40).clear();
        }
    }
}
