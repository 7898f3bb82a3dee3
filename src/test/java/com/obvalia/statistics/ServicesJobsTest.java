/*
 * Tests LifecycleTracker: page flow, background detection and foreground listeners. Before each
 * test the tracker's static instance is reset by reflection and initialised again with the current
 * Application. The first test drives two pages and a tagged event, hides the UI and waits for the
 * log server to receive both. The second test records listener calls across hiding and resuming.
 */
package com.obvalia.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;

import com.analytics.agent.EventAgent;
import com.obvalia.Loopback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** A new process: one tracker, registered with this test's Application as ApplicationLike does (a previous test's stays static). */
    @Before
    public void newProcess() throws Exception {
        Field instance = LifecycleTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Application app = RuntimeEnvironment.getApplication();
        // The old tracker is unregistered from both callback kinds before the field is cleared, so
        // it cannot receive this Application's callbacks alongside the new one.
        app.unregisterActivityLifecycleCallbacks((LifecycleTracker) instance.get(null));
        app.unregisterComponentCallbacks((LifecycleTracker) instance.get(null));
        instance.set(null, null);
        LifecycleTracker.init(app);
    }

    /**
     * A class of its own, so its name can be found in the uploaded logs and told apart from the
     * plain Activity page.
     */
    public static class Words extends Activity {
    }

    /** The page flow (one page to the next) and a tagged event reach the log server when the app goes to the background. */
    @Test
    public void pageFlowAndEventsAreUploadedOnGoingToTheBackground() throws Exception {
        AppServer server = Loopback.server();
        Loopback.settle();
        // The first page is paused so that Words, set up next, follows it in the page flow.
        Robolectric.buildActivity(Activity.class).setup().pause();
        Activity words = Robolectric.buildActivity(Words.class).setup().get();
        assertSame(words, LifecycleTracker.getInstance().getTopActivity());

        UmengReporter.report(words, "word_tap", "cat");
        // The last recorded event carries the tag passed to report as its "tag" parameter.
        assertEquals("cat", EventAgent.getRecentEvents().get(EventAgent.getRecentEvents().size() - 1).params.get("tag"));
        // TRIM_MEMORY_UI_HIDDEN is the signal that the app's UI went out of sight, and it starts
        // the upload.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Polls until the server's logs hold both the Words class name and the "cat" tag, since
        // the upload happens asynchronously.
        Loopback.await(() -> server.logs.toString().contains(Words.class.getName()) && server.logs.toString().contains("cat"));
        assertTrue(LifecycleTracker.getInstance().isInBackground());
    }

    /** Going to the background tells the listeners onBackground; coming back, onForeground. */
    @Test
    public void listenersHearBackgroundThenForeground() {
        List<String> heard = new ArrayList<>();
        LifecycleTracker.getInstance().addListener(new LifecycleTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                heard.add("foreground");
            }

            @Override
            public void onBackground() {
                heard.add("background");
            }
        });
        ActivityController<Words> page = Robolectric.buildActivity(Words.class).setup();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Pausing and resuming the still-open page brings the app back. The exact list proves that
        // the pause alone reported nothing and that the order is background, then foreground.
        page.pause().resume();
        assertEquals(List.of("background", "foreground"), heard);
    }
}
