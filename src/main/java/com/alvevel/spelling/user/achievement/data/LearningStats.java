/*
 * Reads a user's learning counters and today's reading flag from one JSON object. Only the day
 * count has a getter.
 */
package com.alvevel.spelling.user.achievement.data;

import org.json.JSONObject;

public class LearningStats {
    private long uid;
    private long dayCount;
    private long readCount;
    private long learnCount;
    private long publishCount;
    private long playCount;
    private long totalSignCount;
    private long continuousSignCount;
    private boolean todayPerusal;

    public long getDayCount() {
        return dayCount;
    }

    /**
     * There is no null check, so passing null throws NullPointerException. Missing keys give 0, or
     * false for "istodayperusal".
     */
    public void parseJson(JSONObject jsonObject) {
        uid = jsonObject.optLong("uid");
        dayCount = jsonObject.optLong("daycount");
        readCount = jsonObject.optLong("readcount");
        learnCount = jsonObject.optLong("learncount");
        publishCount = jsonObject.optLong("publishcount");
        playCount = jsonObject.optLong("playcount");
        totalSignCount = jsonObject.optLong("totalsigncount");
        continuousSignCount = jsonObject.optLong("continuoussigncount");
        todayPerusal = jsonObject.optBoolean("istodayperusal");
    }
}
