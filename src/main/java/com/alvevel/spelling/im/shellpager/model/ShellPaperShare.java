/*
 * Reads icon, tips, name and hbid from a JSON object. A null object leaves them unset, and only
 * tips and hbid are exposed through getters.
 */
package com.alvevel.spelling.im.shellpager.model;

import org.json.JSONObject;

public class ShellPaperShare {
    private long hbid;
    private String icon;
    private String name;
    private String tips;

    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.icon = jsonObject.optString("icon");
            this.tips = jsonObject.optString("tips");
            this.name = jsonObject.optString("name");
            this.hbid = jsonObject.optLong("hbid");
        }
    }

    public String getTips() {
        return this.tips;
    }

    public long getHbid() {
        return this.hbid;
    }
}
