/*
 * Splits one type's values into consecutive ranges built from thresholds and counts the values per
 * range. It renders the extra data, the type and the per-range counts as one JSON object.
 */
package com.obvalia.network.statistics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsGroup {
    private int type = 0;
    private JSONObject extraData;
    private ArrayList<SectionCounter> sections = new ArrayList<>();

    /**
     * thresholds must not be null. With [0, 100, 500] the list becomes [0, 100, 500, MAX_VALUE],
     * giving [0,100), [100,500) and [500,MAX_VALUE). A negative threshold starts no range, and an
     * empty list leaves the group with no ranges.
     */
    public StatisticsGroup(int type, JSONObject extraData, ArrayList<Integer> thresholds) {
        this.type = type;
        this.extraData = extraData;

        if (!thresholds.isEmpty()) {
            final ArrayList<Integer> list = new ArrayList<>(thresholds);
            list.add(Integer.MAX_VALUE);

            int pre = -1;
            for (int post : list) {
                if (pre >= 0) {
                    sections.add(new SectionCounter(post, pre));
                }
                pre = post;
            }
        }
    }

    /**
     * Each counter checks only its own bounds, so a value lands in at most one range only when the
     * thresholds ascend.
     */
    public void tally(int value) {
        for (SectionCounter counter : sections) {
            counter.tally(value);
        }
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        // Extra data is copied first, so the stype and stat keys written below replace any extra
        // keys that have those names.
        JsonMerger.copyJson(extraData, json);

        try {
            final JSONArray array = new JSONArray();
            for (SectionCounter counter : sections) {
                array.put(counter.toJson());
            }
            json.put("stype", type);
            json.put("stat", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
