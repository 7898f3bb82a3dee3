/*
 * Holds one topic entry from the commodity topic list, filled by parseJson. Null input leaves the
 * fields unchanged; missing keys become 0 or "".
 */
package com.alvevel.spelling.user.achievement.data;

import org.json.JSONObject;

public class TopicInfo {
    private long topicId;
    private String cover;
    private String name;
    private String icon;
    private int tag;
    private int commodityCn;
    private int sellCn;
    private String hexRgb;

    public void parseJson(JSONObject jsonObject) {
        if (null != jsonObject) {
            topicId = jsonObject.optLong("topicid");
            cover = jsonObject.optString("cover");
            name = jsonObject.optString("name");
            icon = jsonObject.optString("icon");
            tag = jsonObject.optInt("tag");
            commodityCn = jsonObject.optInt("commoditycn");
            sellCn = jsonObject.optInt("sellcn");
            // The value is read from the "hexrbg" key.
            hexRgb = jsonObject.optString("hexrbg");
        }
    }
}
