/*
 * Holds one A/B test case read from a JSON object. parse leaves the fields untouched on null, and
 * any key that is missing becomes an empty string.
 */
package com.alvevel.spelling.util.abtest;

import org.json.JSONObject;

/**
 * A/B测试案例
 */

public class AbTestCase {
    private String strategy;
    private String caseName;

    public void parse(JSONObject json){
        if (json != null) {
            strategy = json.optString("strategy");
            caseName = json.optString("casename");
        }
    }

    public String getCaseName() {
        return caseName;
    }
}
