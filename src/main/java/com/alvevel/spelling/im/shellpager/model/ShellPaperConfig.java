/*
 * Holds the limits and the default wish hint for creating a shell packet, read from JSON by parse.
 * Until parse runs with a non-null object, the numbers are 0 and the text is null.
 */
package com.alvevel.spelling.im.shellpager.model;

import org.json.JSONObject;

public class ShellPaperConfig {
    private String defaultWishTips;
    private int maxPartCn;
    private int maxShellCn;
    private int maxWishTipsLen;

    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.defaultWishTips = jsonObject.optString("defaultwishtips");
            this.maxPartCn = jsonObject.optInt("maxpartcn");
            this.maxShellCn = jsonObject.optInt("maxshellcn");
            // A missing maxwishtipslen key defaults to 25, while missing count limits read as 0.
            this.maxWishTipsLen = jsonObject.optInt("maxwishtipslen", 25);
        }
    }

    public String getDefaultWishTips() {
        return this.defaultWishTips;
    }

    public int getMaxShellCn() {
        return this.maxShellCn;
    }

    public int getMaxPartCn() {
        return this.maxPartCn;
    }

    public int getMaxWishTipsLen() {
        return this.maxWishTipsLen;
    }
}
