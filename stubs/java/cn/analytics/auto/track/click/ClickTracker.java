/*
 * Stand-in for the click-tracking hook that the build's instrumentation step put at the top of
 * click handlers (the vendor's tracker is not served by any registry). The code calls it under
 * about forty package spellings; all of them import this one class. It records nothing.
 */
package cn.analytics.auto.track.click;

import android.view.View;
import android.widget.AdapterView;

public final class ClickTracker {

    private ClickTracker() {
    }

    public static void track(View view) {
    }

    public static void trackClick(View view) {
    }

    public static void trackViewClick(View view) {
    }

    public static void onViewClicked(View view) {
    }

    public static void trackItemClick(AdapterView<?> parent, View view, int position) {
    }
}
