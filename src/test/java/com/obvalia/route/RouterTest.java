/*
 * Tests Router, the shared singleton, by registering two recording handlers. The first test checks
 * that open matches a URL against route patterns, passes path placeholders and query parameters to
 * the matching handler, and records the opened URL in history under the handler's activity class
 * name. The second test checks that history removal drops an equal entry. Routes added here stay
 * on the singleton for later tests.
 */
package com.obvalia.route;

import android.app.Activity;
import android.util.Pair;

import com.obvalia.log.ParamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    /**
     * Keeps the last ParamMap it was handed and returns true, so open reports a match; its target
     * is Activity.class, which is the name the history lookup uses later.
     */
    private static class Recorder extends Router.RouteHandler {
        ParamMap last;

        Recorder() {
            super(Activity.class);
        }

        @Override
        public boolean handle(Activity currentActivity, ParamMap paramMap) {
            last = paramMap;
            return true;
        }
    }

    @Test
    public void opensTheMatchingRouteWithPathAndQueryParams() {
        Router router = Router.getInstance();
        Recorder list = new Recorder();
        Recorder item = new Recorder();
        // The app's init has registered its own routes (/video/list/:album_id among them) before.
        router.addRoute("/album/list/:album_id", list);
        router.addRoute("https://m.host.example/commodity/:id", item);

        String url = "https://any.host/album/list/42?from=home";
        // No current activity is needed here, since Recorder ignores it. Example:
        // "/album/list/:album_id" against "/album/list/42?from=home" gives album_id=42 from the
        // path and from=home from the query.
        assertTrue(router.open(null, url));
        assertEquals("42", list.last.get("album_id"));
        assertEquals("home", list.last.get("from"));
        assertEquals(url, list.last.getName());
        assertNull(item.last);
        assertEquals(url, router.findHistoryUrl(Activity.class.getName()));

        // The segment count must match, and a pattern's scheme and host must match when given.
        assertFalse(router.open(null, "https://any.host/album/list/42/more"));
        // The pattern without a scheme or host matched any.host above; this one names
        // m.host.example, so other.host fails.
        assertFalse(router.open(null, "https://other.host/commodity/7"));
        assertTrue(router.open(null, "https://m.host.example/commodity/7"));
        assertEquals("7", item.last.get("id"));
    }

    @Test
    public void removeHistoryDropsAnEqualEntry() {
        Router router = Router.getInstance();
        router.addHistory(new Pair<>("removed.Page", "/a"));
        router.removeHistory(new Pair<>("removed.Page", "/a"));
        // An absent entry reads back as an empty string, not null.
        assertEquals("", router.findHistoryUrl("removed.Page"));
    }
}
