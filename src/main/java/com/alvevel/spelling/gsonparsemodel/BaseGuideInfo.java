/*
 * Holds the fields shared by guide entries. They are filled either by Gson through the
 * @SerializedName keys or by parse from an org.json object, and the private ones are exposed
 * through getters.
 */
package com.alvevel.spelling.gsonparsemodel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * 各类导览点数据的基类
 */

public class BaseGuideInfo {
    @SerializedName("pic")
    private String mPic;                   // 引导图地址

    @SerializedName("desc")
    private String mDesc;                  // 描述

    @SerializedName("title")
    private String mTitle;

    @SerializedName("route")
    private String mRoute;

    @SerializedName("cover")
    private String mBookCover;             // 绘本封面

    @SerializedName("buttontext")
    private String mButtonText;            // 按钮的文字

    @SerializedName("gtype")
    private String mGType;

    /**
     * Defaults to false when the key is absent, both under Gson and under parse.
     */
    @SerializedName("prompt")
    private boolean mPrompt;


    /**
     * parse does not read these four button keys, so they stay null unless Gson fills them or
     * other code assigns them.
     */
    @SerializedName("leftbuttontext")
    public String leftButtonText;

    @SerializedName("leftbuttonurl")
    public String leftButtonUrl;

    @SerializedName("rightbuttontext")
    public String rightButtonText;

    @SerializedName("rightbuttonurl")
    public String rightButtonUrl;

    /**
     * Reads the same keys as the annotations, but optString turns a missing key into an empty
     * string where Gson leaves null, so a caller can see either value depending on how the object
     * was built. A null argument leaves every field as it was.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            mPic = jsonObject.optString("pic");
            mDesc = jsonObject.optString("desc");
            mTitle = jsonObject.optString("title");
            mRoute = jsonObject.optString("route");
            mButtonText = jsonObject.optString("buttontext");
            mBookCover = jsonObject.optString("cover");
            mGType = jsonObject.optString("gtype");
            mPrompt = jsonObject.optBoolean("prompt");
        }
    }

    public String getPic() {
        return mPic;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getRoute() {
        return mRoute;
    }

    public String getBookCover() {
        return mBookCover;
    }

    public String getButtonText() {
        return mButtonText;
    }

    public String getGType() {
        return mGType;
    }

    public boolean isPrompt() {
        return mPrompt;
    }
}
