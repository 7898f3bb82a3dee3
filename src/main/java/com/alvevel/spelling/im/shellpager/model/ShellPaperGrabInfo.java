/*
 * Holds one grab record read by parse from four JSON keys. A null object leaves every field at 0,
 * and only uid, ut and grabShellCn have getters.
 */
package com.alvevel.spelling.im.shellpager.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShellPaperGrabInfo implements Serializable {
    private int grabShellCn;
    private long id;
    private long uid;
    private long ut;

    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.id = jsonObject.optLong("id");
            this.uid = jsonObject.optLong("uid");
            this.ut = jsonObject.optLong("ut");
            this.grabShellCn = jsonObject.optInt("grabshellcn");
        }
    }

    public long getUid() {
        return this.uid;
    }

    public long getUt() {
        return this.ut;
    }

    public int getGrabShellCn() {
        return this.grabShellCn;
    }
}
