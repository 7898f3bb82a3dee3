/*
 * Builds the request body from the packet id and the signed-in user's id, and overrides the
 * ApiRequest hooks parseEntry, parseExtra and parseItem to read the response into fields. Those
 * fields are read through getters after loading. Uid lookups into the two sparse arrays return
 * fresh default objects when a uid is absent, so callers never get null from them.
 */
package com.alvevel.spelling.im.shellpager.model;

import android.support.v4.util.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.util.request.ApiRequest;
import com.obvalia.image.UserInfo;

/**
 * Request for one shell packet. parseEntry fills the packet and the best grabber, parseExtra
 * fills the per-user lookups, and the list items are grab records.
 */
public class ShellPaperDetail extends ApiRequest {
    private String backTips;
    private boolean follow;
    /**
     * Created up front and filled in place by parseEntry, so it is non-null before any response
     * arrives.
     */
    private ShellPaperGrabInfo grabInfo = new ShellPaperGrabInfo();
    /**
     * getInfo returns this same instance before and after loading, because parseEntry fills it in
     * place.
     */
    private ShellPaper info = new ShellPaper();
    /**
     * Stays 0 until parsed; isBestUid never matches 0.
     */
    private long bestUid;
    private long shellId;
    /**
     * Keyed by user id; a later entry with the same id replaces an earlier one.
     */
    private LongSparseArray<UserInfo> userInfos = new LongSparseArray<>();
    private LongSparseArray<ShellPaperVip> vipInfos = new LongSparseArray<>();

    /**
     * Parses one grab record of the list.
     */
    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseGrabInfo(jsonObject);
    }


    /**
     * The given id is stored as the packet id sent in every request.
     */
    public ShellPaperDetail(long bussId) {
        this.shellId = bussId;
    }

    @Override
    protected void fillRequestParams(JSONObject jsonObject) {
        // Any exception, including the checked JSONException from put, is rethrown unchanged
        // through sneakyThrow, so this override needs no throws clause.
        try {
            super.fillRequestParams(jsonObject);
            jsonObject.put("id", this.shellId);
            jsonObject.put("uid", AppServices.getAccountManager().getUserId());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected String getApiPath() {
        return "/activity/shellhongbao/get";
    }

    @Override
    protected void parseEntry(JSONObject jsonObject) {
        // A missing info or grabinfo object gives null, which the parse methods ignore, so those
        // objects keep their previous values.
        super.parseEntry(jsonObject);
        JSONObject infoJson = jsonObject.optJSONObject("info");
        this.info.parse(infoJson);
        this.bestUid = jsonObject.optLong("bestuid");
        JSONObject grabInfoJson = jsonObject.optJSONObject("grabinfo");
        this.grabInfo.parse(grabInfoJson);
    }

    @Override
    protected void parseExtra(JSONObject jsonObject) {
        super.parseExtra(jsonObject);
        // Each entry is stored under its uid. A null element still produces a default
        // ShellPaperVip, stored under uid 0.
        JSONArray array = jsonObject.optJSONArray("vipinfos");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                ShellPaperVip vipInfo = new ShellPaperVip();
                vipInfo.parse(object);
                this.vipInfos.put(vipInfo.getUid(), vipInfo);
            }
        }
        JSONArray userInfosJson = jsonObject.optJSONArray("userinfos");
        if (userInfosJson != null) {
            for (int i = 0; i < userInfosJson.length(); i++) {
                JSONObject json = userInfosJson.optJSONObject(i);
                UserInfo userInfo = new UserInfo();
                userInfo.parseJson(json);
                this.userInfos.put(userInfo.getId(), userInfo);
            }
        }
        // Missing keys give false and an empty string.
        this.follow = jsonObject.optBoolean("isfollow");
        this.backTips = jsonObject.optString("backtips");
    }

    public boolean isBestUid(long uid) {
        // A uid of 0 never matches, so an unset bestUid is not reported as a match. For example,
        // bestUid 42 with uid 42 gives true, while uid 0 gives false even if bestUid is 0.
        if (uid != this.bestUid || uid == 0) {
            return false;
        }
        return true;
    }

    public boolean isFollow() {
        return this.follow;
    }

    /**
     * An unknown uid gets a new empty UserInfo that is not stored, so each such call returns a
     * different object.
     */
    public UserInfo getUserInfo(long uid) {
        if (this.userInfos.get(uid) == null) {
            return new UserInfo();
        }
        return this.userInfos.get(uid);
    }

    /**
     * Like getUserInfo, an unknown uid gets a fresh default whose isVip is false.
     */
    public ShellPaperVip getVipInfo(long uid) {
        if (this.vipInfos.get(uid) == null) {
            return new ShellPaperVip();
        }
        return this.vipInfos.get(uid);
    }

    public ShellPaper getInfo() {
        return this.info;
    }

    public String getBackTips() {
        return this.backTips;
    }

    /**
     * Each call makes a new grab record, separate from the grabInfo field filled by parseEntry.
     */
    protected ShellPaperGrabInfo parseGrabInfo(JSONObject jsonObject) {
        ShellPaperGrabInfo grabInfo = new ShellPaperGrabInfo();
        grabInfo.parse(jsonObject);
        return grabInfo;
    }

    /**
     * Rethrows the given throwable unchanged, also when it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
