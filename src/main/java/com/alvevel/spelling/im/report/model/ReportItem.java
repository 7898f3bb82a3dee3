/*
 * Holds one report reason, an id and a name, read from a JSON object and written back as JSON by
 * toString.
 */
package com.alvevel.spelling.im.report.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportItem {
    private int id;
    private String name;

    public void parseFromJson(JSONObject object) {
        // A null object leaves the fields as they were; missing keys give id 0 and an empty name.
        if (object != null) {
            id = object.optInt("id");
            name = object.optString("name");
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
        } catch (JSONException e) {
        }
        return object.toString();
    }
}
