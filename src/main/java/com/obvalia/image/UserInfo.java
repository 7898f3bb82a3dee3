/*
 * User profile value object that reads from and writes to JSON using short keys such as cate, rmk
 * and origavatar. It can be copied field by field or compared on a subset of fields. Its avatar
 * string is also the source of the shared avatar Picture obtained from PictureCache.
 */
package com.obvalia.image;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
    /**
     * Optional three-part name nested under the fullname key; absent parts read as empty strings.
     */
    private static class FullName implements Serializable {
        private String firstName, middleName, familyName;

        FullName(@NonNull JSONObject json) {
            firstName = json.optString("firstname");
            middleName = json.optString("middlename");
            familyName = json.optString("familyname");
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("firstname", firstName);
                result.put("middlename", middleName);
                result.put("familyname", familyName);
            } catch (JSONException e) {
                // A put failure yields null instead of a partly filled object.
                result = null;
            }
            return result;
        }
    }

    protected long id = 0;
    protected String avatar;
    protected String name;
    private boolean picVip;
    private int gender;
    private long birthday;
    private boolean reserved;
    private boolean eligible;
    private int category;
    private int gov;
    private String country;
    private String title;
    private String originAvatar;
    private String remark;
    private int audioLength;
    private String audioBrief;
    protected String sign;
    private String enName;
    private FullName fullName;

    /**
     * Copies all fields, and a null argument leaves this object unchanged; fullName is shared by
     * reference, not duplicated.
     */
    public void copyFrom(UserInfo userInfo) {
        if (userInfo != null) {
            this.id = userInfo.id;
            this.name = userInfo.name;
            this.avatar = userInfo.avatar;
            this.gender = userInfo.gender;
            this.category = userInfo.category;
            this.originAvatar = userInfo.originAvatar;
            this.gov = userInfo.gov;
            this.country = userInfo.country;
            this.remark = userInfo.remark;
            this.title = userInfo.title;
            this.audioBrief = userInfo.audioBrief;
            this.audioLength = userInfo.audioLength;
            this.sign = userInfo.sign;
            this.enName = userInfo.enName;
            this.birthday = userInfo.birthday;
            this.eligible = userInfo.eligible;
            this.reserved = userInfo.reserved;
            this.fullName = userInfo.fullName;
            this.picVip = userInfo.picVip;
        }
    }

    public UserInfo() {
    }

    public UserInfo(long id) {
        this.id = id;
    }

    public UserInfo(long id, int category) {
        this.id = id;
        this.category = category;
    }
    public UserInfo(long id, String name, String avatar, String originalAvatar, int category) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.originAvatar = originalAvatar;
        this.category = category;
    }

    /**
     * Overwrites fields from json and returns this for chaining; a null json changes nothing.
     * Missing keys reset fields to 0, false or an empty string, except audioBrief, which becomes
     * null. reserved is not read here. fullName is replaced only when the key holds an object, so
     * an earlier value survives otherwise.
     */
    public UserInfo parseJson(JSONObject json) {
        if (json != null) {
            this.id = json.optLong("id");
            this.name = json.optString("name");
            this.avatar = json.optString("avatar");
            this.originAvatar = json.optString("origavatar");
            this.gender = json.optInt("gender");
            this.category = json.optInt("cate");
            this.country = json.optString("country");
            this.remark = json.optString("rmk");
            this.title = json.optString("title");
            this.gov = json.optInt("gov", 0);
            this.audioBrief = json.optString("audiobrief", null);
            this.audioLength = json.optInt("audiolength");
            this.sign = json.optString("sign");
            this.enName = json.optString("enname");
            this.birthday = json.optLong("birthday");
            this.eligible = json.optBoolean("iseligible");
            this.picVip = json.optBoolean("is_pic_vip");

            JSONObject fullNameJson = json.optJSONObject("fullname");
            if (fullNameJson != null) {
                fullName = new FullName(fullNameJson);
            }
        }

        return this;
    }

    /**
     * Writes the same keys that parseJson reads, so the output parses back; reserved is not
     * written. In org.json, putting a null value removes the key, so null strings are left out. A
     * JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", this.id);
            result.put("name", this.name);
            result.put("avatar", this.avatar);
            result.put("gender", this.gender);
            result.put("cate", this.category);
            result.put("origavatar", this.originAvatar);
            result.put("country", this.country);
            result.put("gov", this.gov);
            result.put("rmk", this.remark);
            result.put("title", this.title);
            result.put("audiobrief", this.audioBrief);
            result.put("audiolength", this.audioLength);
            result.put("sign", this.sign);
            result.put("enname", this.enName);
            result.put("birthday", this.birthday);
            result.put("iseligible", this.eligible);
            result.put("is_pic_vip", this.picVip);
            if (fullName != null) {
                result.put("fullname", fullName.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getGov() {
        // Keeps only the low 8 bits, e.g. a stored 300 reads as 44, while isSameAs and toJson use
        // the raw value.
        return this.gov & 0xff;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        // A non-empty remark wins; an empty or null remark falls back to the name.
        return TextUtils.isEmpty(remark) ? getName() : remark;
    }

    public boolean hasCategory(int category) {
        return category == this.category;
    }

    public boolean isSystemUser() {
        // Ids 1 and 2 are the only ones treated as system users.
        if (1 == id || 2 == id) {
            return true;
        }

        return false;
    }

    public String getAvatarUrl() {
        return this.avatar;
    }

    public Picture getPicture(Context context) {
        // The key is kAvatar plus the avatar string; a null avatar becomes an empty source that
        // never downloads.
        return PictureCache.getInstance().getPicture(context, UrlPicture.PictureType.kAvatar, this
                .avatar);
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean isSameAs(UserInfo another) {
        if (this.id != another.id ||
                this.gender != another.gender ||
                this.category != another.category ||
                this.gov != another.gov ||
                this.eligible != another.eligible) {
            return false;
        }

        if ((this.name != null && !this.name.equals(another.name)) ||
                (this.name == null && another.name != null)) {
            return false;
        }

        if (this.picVip != another.picVip) {
            return false;
        }

        if ((this.remark != null && !this.remark.equals(another.remark)) ||
                (this.remark == null && another.remark != null)) {
            return false;
        }

        if ((this.avatar != null && !this.avatar.equals(another.avatar)) ||
                (this.avatar == null && another.avatar != null)) {
            return false;
        }

        return true;
    }
}
