/*
 * Measures per-tag load times for a WebView by keeping start timestamps in a HashMap stored as the
 * view's tag, then reports elapsed milliseconds through LogReporter2. markStart must run before a
 * report for the same tag. getElapsed removes the entry, so each start gives at most one report,
 * and returns -1 when there is no start, which suppresses reporting.
 */
package cn.cydevex.web;

import com.tencent.smtt.sdk.WebView;
import com.obvalia.log.LogReporter2;

import java.util.HashMap;

public class WebViewTimer {

    /**
     * Reports with code 200 and the message "success".
     */
    public static void reportSuccess(WebView webView, String tag) {
        if (webView == null) return;
        long timespan = getElapsed(webView, tag);
        if (timespan >= 0) {
            LogReporter2.reportContainerResource(tag, System.currentTimeMillis(),
                    200, "success", timespan);
        }
    }

    public static void reportResult(WebView webView, String tag, int code, String errmsg) {
        if (webView == null) return;
        long timespan = getElapsed(webView, tag);
        if (timespan >= 0) {
            LogReporter2.reportContainerResource(tag, System.currentTimeMillis(),
                    code, errmsg, timespan);
        }
    }

    /**
     * Expects the view's tag to be unset or this timer map. Marking the same tag again overwrites
     * its start time.
     */
    public static void markStart(WebView webView, String tag) {
        HashMap<String, Long> timers;
        Object obj = webView.getTag();
        if (obj == null) {
            timers = new HashMap<>();
            webView.setTag(timers);
        } else {
            timers = (HashMap<String, Long>) obj;
        }
        timers.put(tag, System.currentTimeMillis());
    }

    public static long getElapsed(WebView webView, String tag) {
        Object obj = webView.getTag();
        if (obj != null) {
            HashMap<String, Long> timers = (HashMap<String, Long>) obj;
            obj = timers.get(tag);
            if (obj != null && obj instanceof Long) {
                long timespan = System.currentTimeMillis() - (long) obj;
                timers.remove(tag);
                return timespan;
            }
        }
        return -1;
    }
}
