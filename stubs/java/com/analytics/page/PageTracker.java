/*
 * Stand-in for the page-analytics hook that the build's instrumentation step put into the web
 * screen's onResume/onPause (the vendor's tracker is not served by any registry). It records nothing.
 */
package com.analytics.page;

import android.app.Activity;

public final class PageTracker {

    private PageTracker() {
    }

    public static void onPageResume(Activity activity) {
    }

    public static void onPagePause(Activity activity) {
    }
}
