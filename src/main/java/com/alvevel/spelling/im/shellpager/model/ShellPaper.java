/*
 * Holds one shell packet's state, read from JSON by parse and written back by toJson under the
 * same ten lowercase keys. copyFrom overwrites every field from another instance, and the class is
 * Serializable so a packet can travel as an Intent extra. getWishText falls back to one of two
 * string resources, chosen by isSingle, when the stored text is empty. updateMyGrabCn only ever
 * raises myGrabCn.
 */
package com.alvevel.spelling.im.shellpager.model;

import android.text.TextUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.obvalia.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellPaper implements Serializable {
    private long id;
    private int grabCn;
    private int grabShellCn;
    private int htype;
    private int myGrabCn;
    private int partCn;
    private int status;
    private int totalShellCn;
    private long uid;
    private String wishText;

    /**
     * A null object leaves every field unchanged. Missing keys read as 0 or an empty string
     * through the opt getters instead of throwing.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.id = jsonObject.optLong("id");
            this.uid = jsonObject.optLong("uid");
            this.grabCn = jsonObject.optInt("grabcn");
            this.partCn = jsonObject.optInt("partcn");
            this.grabShellCn = jsonObject.optInt("grabshellcn");
            this.totalShellCn = jsonObject.optInt("totalshellcn");
            this.status = jsonObject.optInt("status");
            this.htype = jsonObject.optInt("htype");
            this.wishText = jsonObject.optString("wishtext");
            this.myGrabCn = jsonObject.optInt("mygrabcn");
        }
    }

    /**
     * Copies all ten fields, including myGrabCn, so a lower myGrabCn in item replaces a higher one
     * here, unlike updateMyGrabCn. item must not be null.
     */
    public void copyFrom(ShellPaper item) {
        this.id = item.id;
        this.status = item.status;
        this.uid = item.uid;
        this.totalShellCn = item.totalShellCn;
        this.grabShellCn = item.grabShellCn;
        this.grabCn = item.grabCn;
        this.partCn = item.partCn;
        this.myGrabCn = item.myGrabCn;
        this.htype = item.htype;
        this.wishText = item.wishText;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return this.uid;
    }

    public int getGrabCn() {
        return this.grabCn;
    }

    public int getPartCn() {
        return this.partCn;
    }

    public int getGrabShellCn() {
        return this.grabShellCn;
    }

    public int getTotalShellCn() {
        return this.totalShellCn;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * An empty or null wishText yields a localized default: the single text when htype is 0, and
     * the group text for any other htype. The field itself is not changed, so toJson still writes
     * the stored value.
     */
    public String getWishText() {
        if (!TextUtils.isEmpty(this.wishText)) {
            return this.wishText;
        }
        if (isSingle()) {
            return AppController.instance().getApplication().getString(R.string.shell_paper_single_wish_text);
        }
        return AppController.instance().getApplication().getString(R.string.shell_paper_group_wish_text);
    }

    /**
     * Keeps the larger value. With myGrabCn 2, updateMyGrabCn(1) leaves 2 and updateMyGrabCn(5)
     * sets 5.
     */
    public void updateMyGrabCn(int grabCn) {
        if (this.myGrabCn < grabCn) {
            this.myGrabCn = grabCn;
        }
    }

    /**
     * Only htype 0 counts as single. Every other value is treated as group by getWishText and by
     * callers using this check.
     */
    public boolean isSingle() {
        return this.htype == 0;
    }

    /**
     * True once myGrabCn is positive, whether it was set by parse, copyFrom or updateMyGrabCn.
     */
    public boolean hasGrabbed() {
        return this.myGrabCn > 0;
    }

    public int getMyGrabCn() {
        return this.myGrabCn;
    }

    /**
     * A JSONException from any put is logged, and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("uid", this.uid);
            jsonObject.put("status", this.status);
            jsonObject.put("grabshellcn", this.grabShellCn);
            jsonObject.put("totalshellcn", this.totalShellCn);
            jsonObject.put("grabcn", this.grabCn);
            jsonObject.put("partcn", this.partCn);
            jsonObject.put("mygrabcn", this.myGrabCn);
            jsonObject.put("htype", this.htype);
            jsonObject.put("wishtext", this.wishText);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        return jsonObject;
    }
}
