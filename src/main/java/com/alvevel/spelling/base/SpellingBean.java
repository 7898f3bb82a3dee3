/*
 * Serializable holder for one spelling entry, with public label, cover and URL fields, and
 * getter-only desc and route.
 */
package com.alvevel.spelling.base;

import java.io.Serializable;

public class SpellingBean implements Serializable {
    private String desc;
    public String label;
    public String mCoverNew;
    public String url;
    public String buttonUrl;
    private String route;

    public String getDesc() {
        return desc;
    }

    public String getRoute() {
        return route;
    }
}
