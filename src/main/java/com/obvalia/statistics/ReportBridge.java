/*
 * Forwards an event id and its tag to LogReporter2 as a tagged event.
 */
package com.obvalia.statistics;

import com.obvalia.log.LogReporter2;

public class ReportBridge {

    public static void report(String eventId, String tag) {
        LogReporter2.logEventTag(eventId, tag);
    }

}
