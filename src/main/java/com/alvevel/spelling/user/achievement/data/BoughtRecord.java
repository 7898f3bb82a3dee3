/*
 * Holds one purchase record parsed from JSON, with buyer uid, creation time, commodity id and sell
 * count each defaulting to 0 when its key is missing; only uid and creation time are exposed.
 */
package com.alvevel.spelling.user.achievement.data;

import org.json.JSONObject;

public class BoughtRecord {
    private long uid;
    private long createTime;
    private long commodityId;
    private long sellCount;

    public BoughtRecord() {

    }

    public long getUid() {
        return uid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void parse(JSONObject json) {
        commodityId = json.optLong("commodityid");
        uid = json.optLong("uid");
        createTime = json.optLong("ct");
        sellCount = json.optLong("sellcount");
    }
}
