/*
 * Holds an experience summary read from JSON: total, remaining, delta, display text, action code
 * and URL. parseJson can be called again to update an existing instance, and equals compares the
 * numeric fields only.
 */
package com.alvevel.spelling.user.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

public class ExpInfo implements Serializable {
    private long total;
    private long remain;
    private long delta;
    private String text;
    private int action;
    private String url;

    public long getTotal() {
        return total;
    }

    public long getRemain() {
        return remain;
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getText() {
        return text;
    }

    public int getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public void parseJson(JSONObject jsonObject) {
        if (null != jsonObject) {
            // Each numeric field and text use the current value as the fallback, so a missing or
            // unconvertible key keeps what an earlier parse stored; for example, a payload with
            // only "delta" leaves total and remain unchanged.
            total = jsonObject.optLong("total", total);
            remain = jsonObject.optLong("remain", remain);
            delta = jsonObject.optLong("delta", delta);
            text = jsonObject.optString("text", text);
            // Unlike the fields above, action and url have no fallback: a missing key resets them
            // to 0 and "".
            action = jsonObject.optInt("action");
            url = jsonObject.optString("url");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (null != o && o instanceof ExpInfo) {
            ExpInfo info = (ExpInfo) o;

            // text and url play no part in equality, so two infos that differ only in those fields
            // are equal.
            return total == info.total && remain == info.remain && delta == info.delta && action == info.action;
        }

        return false;
    }
}
