/*
 * Mutable record of one activity lifecycle event: the activity class name, an event type, the
 * wall-clock time in milliseconds and an optional tag, which StatisticsManager sets only on start
 * records.
 */
package com.obvalia.statistics;

public class StatRecord {
    private String activityName;
    // 0: create, 1: start, 2: resume, 3: pause, 4: stop
    private int type;
    private long time;
    private String tag;

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
