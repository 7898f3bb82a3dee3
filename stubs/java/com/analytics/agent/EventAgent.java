// Stand-in for the Umeng analytics SDK (renamed package com.analytics.agent); this is not the vendor's code.
package com.analytics.agent;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Records events in memory (the most recent MAX_EVENTS); nothing is sent anywhere. */
public final class EventAgent {
    public static final int MAX_EVENTS = 200;

    private static final LinkedList<Event> EVENTS = new LinkedList<>();

    private EventAgent() {
    }

    /** Starts the SDK with its app key and channel; the stand-in sends nothing anywhere. */
    public static void init(Context context, String appKey, String channel) {
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void setDebugMode(boolean enabled) {
    }

    /** Page-time calls of each screen; the stand-in records no page time. */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId, params);
    }

    /** The recorded events, oldest first. */
    public static synchronized List<Event> getRecentEvents() {
        return new ArrayList<>(EVENTS);
    }

    public static synchronized void clear() {
        EVENTS.clear();
    }

    private static synchronized void record(String eventId, Map<String, String> params) {
        // Params are copied: callers may reuse and clear their map after the call.
        EVENTS.addLast(new Event(eventId, params, System.currentTimeMillis()));
        while (EVENTS.size() > MAX_EVENTS) {
            EVENTS.removeFirst();
        }
    }

    public static final class Event {
        public final String eventId;
        public final Map<String, String> params;
        public final long timeMillis;

        Event(String eventId, Map<String, String> params, long timeMillis) {
            this.eventId = eventId;
            this.params = params == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(params));
            this.timeMillis = timeMillis;
        }
    }
}
