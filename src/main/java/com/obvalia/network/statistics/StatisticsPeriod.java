/*
 * Holds one period's bounds and its groups, and turns the groups into a JSON array with one
 * element per group, in list order.
 */
package com.obvalia.network.statistics;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The groups tallied between two report times, in seconds.
 */
public class StatisticsPeriod {
    private final long startTime;
    private final long endTime;
    private final ArrayList<StatisticsGroup> groups;

    public StatisticsPeriod(long startTime, long endTime, ArrayList<StatisticsGroup> groups) {
        this.startTime = startTime;
        this.endTime = endTime;
        // The list is stored as passed, so later changes the caller makes to it appear in
        // getStatistics.
        this.groups = groups;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public JSONArray getStatistics() {
        // An empty group list gives an empty array.
        JSONArray array = new JSONArray();
        for (StatisticsGroup group : groups) {
            array.put(group.toJson());
        }
        return array;
    }
}
