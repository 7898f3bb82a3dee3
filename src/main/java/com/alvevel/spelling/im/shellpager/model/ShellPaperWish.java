/*
 * Reads a hbid and a wish text from JSON. A null object leaves hbid 0 and wishText null, and
 * missing keys give 0 and an empty string.
 */
package com.alvevel.spelling.im.shellpager.model;

import org.json.JSONObject;

public class ShellPaperWish {
    private long hbid;
    private String wishText;

    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.hbid = jsonObject.optLong("hbid");
            this.wishText = jsonObject.optString("wishtext");
        }
    }

    public long getHbid() {
        return this.hbid;
    }

    public String getWishText() {
        return this.wishText;
    }
}
