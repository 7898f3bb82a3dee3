/*
 * Holds level progress read from JSON, with delta settable afterwards; equality depends on the
 * total alone.
 */
package com.alvevel.spelling.user.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

public class LevelInfo implements Serializable {
    private long total;
    private long delta;
    private int level;
    private long upgrade;
    private long today;
    
    public void parseJson(JSONObject jsonObject) {
        // Null input keeps the old values; missing keys become 0.
        if (null != jsonObject) {
            total = jsonObject.optLong("total");
            delta = jsonObject.optLong("delta");
            level = jsonObject.optInt("level");
            upgrade = jsonObject.optLong("upgrade");
            today = jsonObject.optLong("today");
        }
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LevelInfo)) {
            return false;
        }

        LevelInfo temp = (LevelInfo) o;
        // Only total is compared, so infos with different level or delta but the same total are
        // equal; instanceof also rejects null.
        return temp.total == this.total;
    }
}
