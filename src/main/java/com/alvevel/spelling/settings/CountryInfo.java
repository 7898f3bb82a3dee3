/*
 * Holds one country entry read from a JSON object. The code and both names come from either of two
 * key spellings, so two JSON layouts fill the same fields; load fills this instance in place and
 * returns it for chaining.
 */
package com.alvevel.spelling.settings;

import java.io.Serializable;

import org.json.JSONObject;

public class CountryInfo implements Serializable {
    private String code;
    private String country;
    private String countryCn;
    private String extraCode;
    private String domain;

    /**
     * Each field prefers the first key and uses the second only when the first is absent, so a
     * first key with an empty value still wins; keys missing in both cases give empty strings.
     */
    public CountryInfo load(JSONObject jsonObject) {
        if (jsonObject.has("code")) {
            code = jsonObject.optString("code");
        }else {
            code = jsonObject.optString("area");
        }
        if (jsonObject.has("country")) {
            country = jsonObject.optString("country");
        }else {
            country = jsonObject.optString("english");
        }
        if (jsonObject.has("countrycn")) {
            countryCn = jsonObject.optString("countrycn");
        }else {
            countryCn = jsonObject.optString("chinese");
        }

        extraCode = jsonObject.optString("jack");

        domain = jsonObject.optString("domain");

        return this;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCn() {
        return countryCn;
    }
}
