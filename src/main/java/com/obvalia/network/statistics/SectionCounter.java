/*
 * Counts how many tallied values fall inside one range, then reports the range start together with
 * that count as JSON.
 */
package com.obvalia.network.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionCounter {
    private int end = 0;
    private int start = 0;
    private int count = 0;

    /**
     * The argument order is end first, then start.
     */
    public SectionCounter(int end, int start) {
        this.start = start;
        this.end = end;
    }

    /**
     * There are three cases: end below start counts nothing, and end equal to start counts only
     * that exact value; otherwise the range is half-open, so with start 100 and end 500, 100
     * counts and 500 does not.
     */
    public void tally(int value) {
        if (end < start) {
            return;
        }
        if (end == start && value != start) {
            return;
        }
        if (end != start && (value < start || value >= end)) {
            return;
        }
        count++;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        try {
            json.put("section", this.start);
            json.put("num", this.count);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

}
