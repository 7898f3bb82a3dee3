/*
 * Sends an analytics event through EventAgent and, when a tag is given, also forwards the event to
 * the log reporter through ReportBridge.
 */
package com.obvalia.statistics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.analytics.agent.EventAgent;

import java.util.HashMap;

public class UmengReporter {

    /**
     * One map shared by every call; it is cleared and refilled with a single tag entry each time.
     */
    private final static HashMap<String, String> params = new HashMap<>();

    public static void report(Context context, String eventId, String tag) {
        // A null context sends nothing to either reporter.
        if (context != null) {
            if (TextUtils.isEmpty(tag)) {
                EventAgent.onEvent(context.getApplicationContext(), eventId);
            } else {
                Log.i("um_report", tag);
                params.clear();
                params.put("tag", tag);
                EventAgent.onEvent(context.getApplicationContext(), eventId, params);
                ReportBridge.report(eventId, tag);
            }
        }
    }
}
