/*
 * Holds one user's VIP record parsed from JSON and decides VIP status from cate and expiry alone.
 * The other flags and dates are stored but not read by any method here. The class is Serializable
 * so a record can be passed as an Intent extra.
 */
package com.alvevel.spelling.im.shellpager.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShellPaperVip implements Serializable {
    private int cate;
    private long deadline;
    private long expiry;
    private boolean foreverVip;
    private boolean buyYearVip;
    private boolean send21DaysVip;
    private boolean send7DaysVip;
    private long uid;
    private long updateTime;

    /**
     * Returns this so parse can be chained after construction. A null object leaves every field at
     * its default, giving cate 0 and so isVip false.
     */
    public ShellPaperVip parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.uid = jsonObject.optLong("uid");
            this.cate = jsonObject.optInt("cate", 0);
            this.expiry = jsonObject.optLong("expiry");
            this.deadline = jsonObject.optLong("deadline");
            this.updateTime = jsonObject.optLong("ut");
            this.send7DaysVip = jsonObject.optBoolean("issend7daysvip");
            this.send21DaysVip = jsonObject.optBoolean("issend21daysvip");
            this.buyYearVip = jsonObject.optBoolean("isbuyyearvip");
            this.foreverVip = jsonObject.optBoolean("isforevervip");
        }
        return this;
    }

    public long getUid() {
        return this.uid;
    }

    public boolean isNormalVip() {
        return this.cate == 1;
    }

    public boolean isTimedVip() {
        // cate 2 counts only with a positive expiry, so cate 2 with expiry 0 gives false.
        return this.cate == 2 && this.expiry > 0;
    }

    /**
     * True for cate 1, or for cate 2 with expiry above 0. cate 0 and any other value are not VIP.
     */
    public boolean isVip() {
        return isTimedVip() || isNormalVip();
    }
}
