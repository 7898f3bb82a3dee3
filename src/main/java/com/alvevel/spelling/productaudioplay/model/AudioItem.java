/*
 * Holds one audio entry read from a JSON object, with each field filled by the org.json opt
 * getters, so missing keys give defaults instead of exceptions. Equality and hashing use only the
 * numeric id, so two items with the same id are equal whatever their titles or covers say. The
 * no-argument constructor parses an empty object, so a new item starts with every field at those
 * defaults.
 */
package com.alvevel.spelling.productaudioplay.model;

import org.json.JSONObject;

/**
 * 音频/乐曲
 */
public class AudioItem {
    private String url;
    private String tinyCover;
    private String originCover;
    private String title;
    private String albumTitle;
    private int type;
    private boolean collected;
    private long audioId;
    private boolean showLyric;

    //是否展示歌词
    public boolean isShowLyric() {
        return showLyric;
    }

    public AudioItem() {
        parseJson(new JSONObject());
    }

    /**
     * Every field is overwritten on each call, so parsing a second object replaces all earlier
     * values and does not merge with them.
     */
    public void parseJson(JSONObject jsonObject) {
        url = jsonObject.optString("url");
        tinyCover = jsonObject.optString("tinycover");
        originCover = jsonObject.optString("origincover");
        title = jsonObject.optString("title");
        albumTitle = jsonObject.optString("albumtitle");
        audioId = jsonObject.optLong("id");
        collected = jsonObject.optBoolean("iscollect");
        type = jsonObject.optInt("type");
        showLyric = jsonObject.optBoolean("isshowlyric");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o instanceof AudioItem) {
            return ((AudioItem) o).audioId == this.audioId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The long id is narrowed to int, which drops the upper 32 bits; equal ids still give
        // equal hashes, so this stays consistent with equals.
        return (int) audioId;
    }
}
