/*
 * Holds honor details read from JSON; a null object leaves all fields unchanged, missing numeric
 * keys become 0 and missing text keys become "".
 */
package com.alvevel.spelling.user.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

public class HonorInfo implements Serializable {
    private int level;
    private String name;
    private String title;
    private int number;
    private String tiny;
    private String origin;

    public void parseJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            level = jsonObject.optInt("level");
            name = jsonObject.optString("name");
            title = jsonObject.optString("title");
            number = jsonObject.optInt("number");
            tiny = jsonObject.optString("tiny");
            origin = jsonObject.optString("origin");
        }
    }

    public String getOrigin() {
        return origin;
    }
}
