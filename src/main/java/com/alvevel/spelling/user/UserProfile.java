/*
 * Extends UserInfo with a user's counters and flags read from server JSON, plus a group list that
 * is set separately. parseFields lets the base class read identity data from a nested "userinfo"
 * object, or from the same object when there is none. It always reads the counters from the outer
 * object and returns itself so it can be chained after construction.
 */
package com.alvevel.spelling.user;

import com.obvalia.image.UserInfo;
import cn.weldalor.group.GroupInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserProfile extends UserInfo implements Serializable {
    private int collectCount;//收藏数量
    private int productCount;//作品数量
    private int liveCount;//直播数量
    private int selfLiveCount;//创建的直播数量
    private int fansCount;//被关注数量
    private int followCount;//关注数量
    private int playCount;//播放数量
    private int likeCount;//喜欢的数量
    private boolean isFollow;//是否已关注
    private int photoCount;//照片数量
    private int classCount;//课程数量
    private int scoreDays;//积分天数
    private int userLevel;//用户等级
    private boolean isBlack;//是否拉黑
    private boolean isBindWechat;//是否有绑定的微信
    private int sellCount;//售卖数量
    private boolean isSchoolTeacher;//是否为学校老师
    private boolean isOfficialKid;//是否是官方小号

    /**
     * Starts empty; ProfileFetcher replaces it only when the server sends at least one group.
     */
    private ArrayList<GroupInfo> groups = new ArrayList<>();

    public UserProfile() {
    }

    @Override
    public UserInfo parseJson(JSONObject jsonObject) {
        return parseFields(jsonObject);
    }

    public UserProfile parseFields(JSONObject jsonObject) {
        JSONObject userInfo;
        // Example: {"userinfo":{…},"fanscount":3} gives the base class the inner object and sets
        // fansCount to 3. Without "userinfo", both steps read the same object.
        if (jsonObject.has("userinfo")) {
            userInfo = jsonObject.optJSONObject("userinfo");
            super.parseJson(userInfo);
        } else {
            super.parseJson(jsonObject);
        }
        // Missing or non-numeric keys read as 0, and missing booleans read as false. Several keys
        // differ from the field names, for example "colleccount", "livecn" and "sellcn".
        collectCount = jsonObject.optInt("colleccount");
        productCount = jsonObject.optInt("productcount");
        liveCount = jsonObject.optInt("livecn");
        selfLiveCount = jsonObject.optInt("selflivecn");
        fansCount = jsonObject.optInt("fanscount");
        followCount = jsonObject.optInt("followcount");
        playCount = jsonObject.optInt("playcount");
        likeCount = jsonObject.optInt("likecount");
        isFollow = jsonObject.optBoolean("isfollow");
        photoCount = jsonObject.optInt("photocount");
        classCount = jsonObject.optInt("classcount");
        scoreDays = jsonObject.optInt("scoredays");
        userLevel = jsonObject.optInt("userlevel");
        isBlack = jsonObject.optBoolean("isblack", false);
        isBindWechat = jsonObject.optBoolean("isbindwechat");
        sellCount = jsonObject.optInt("sellcn");
        isOfficialKid = jsonObject.optBoolean("isofficialkid");
        isSchoolTeacher = jsonObject.optBoolean("isschoolteacher");
        return this;
    }

    public int getProductCount() {
        return productCount;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setGroups(ArrayList<GroupInfo> groups) {
        this.groups = groups;
    }

    public int getLevel() {
        // Holds the "userlevel" value from the last parse.
        return userLevel;
    }
}
