/*
 * Drives two routed utility jobs through the Router from a plain Robolectric activity and checks
 * what each one starts. The first test registers two activities with the shadow package manager:
 * one answers the launcher intent and one answers market-scheme views, so the route can resolve
 * either branch. The second test starts AppServer and settles the start-up HTTP calls before it
 * switches the environment. It then posts one request and checks which host received it.
 * chooseEnvironment and findText operate the sheet that the two-finger trigger opens.
 */
package com.alvevel.spelling.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvevel.spelling.api.ServerApi;
import com.obvalia.Loopback;
import com.obvalia.route.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    /** /util/open launches an installed app by package, else opens its market page. */
    @Test
    public void openRouteLaunchesAppOrItsMarketPage() {
        ComponentName other = new ComponentName("org.other.app", "org.other.app.Main");
        // Until this registration the package manager knows no activity for the package, so the
        // launch branch would have nothing to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter is what lets the package resolve to a launch intent; without it
        // the installed package would look the same as a missing one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, launcher);
        ComponentName store = new ComponentName("org.store", "org.store.Details");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // This activity matches only VIEW intents with the market scheme in the DEFAULT category,
        // and the DEFAULT category is what an implicit start needs to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, market);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(Router.getInstance().open(activity, "/util/open?cmp=org.other.app"));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.other.app.Main", launched.getComponent().getClassName());

        // org.missing.app is never registered, so the route takes the store branch; the expected
        // data string shows the package becoming the id query parameter.
        assertTrue(Router.getInstance().open(activity, "/util/open?cmp=org.missing.app"));
        assertEquals("market://details?id=org.missing.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Two fingers held on the trigger view open the environment sheet; choosing "test" sends the next request to the test host. */
    @Test
    public void switchingEnvironmentSendsNextRequestToChosenHost() throws Exception {
        AppServer server = AppServer.start();
        // Settling first keeps a late start-up answer from moving the hosts after the environment
        // has been chosen.
        Loopback.settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View trigger = new View(activity);
        activity.setContentView(trigger);
        new DebugEnvHelper(activity).setupTouchTrigger(trigger);
        chooseEnvironment(activity, trigger, "test");
        // The chosen item shows up in the static ServerApi.env, which is 2 after "test" here and 1
        // after "production" at the end.
        assertEquals(2, ServerApi.env);

        // Only calls recorded from here on are searched, so earlier start-up calls to any host
        // cannot satisfy the assertion.
        int before = server.calls.size();
        // A one-element array lets the callback lambda set a flag the test can read, because
        // captured locals must be effectively final.
        boolean[] done = {false};
        ServerApi.post("/appconfig/feature_check/list", new org.json.JSONObject(), task -> done[0] = true);
        Loopback.await(() -> done[0]);
        // Each recorded call is the host, a space and the full path, so this one string checks the
        // host and the path together.
        assertTrue(server.calls.subList(before, server.calls.size()).toString(),
                server.calls.subList(before, server.calls.size()).contains("test.host.example /klian/appconfig/feature_check/list"));

        // Back to production, as a tester would leave it; the host lists are process-wide.
        chooseEnvironment(activity, trigger, "production");
        assertEquals(1, ServerApi.env);
    }

    /** Holds two fingers on the trigger and taps the named item of the environment sheet. */
    private static void chooseEnvironment(Activity activity, View trigger, String name) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Both PointerProperties default to id 0, so the second pointer gets id 1 to tell the two
        // fingers apart.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The action packs pointer index 1 into the index bits: ACTION_POINTER_DOWN (5) | (1 << 8)
        // gives 0x105, meaning the second finger goes down while the first is held; the pointer
        // count is 2.
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Advances the main looper's clock by one second so delayed work posted by the trigger
        // runs and the sheet is in the window before it is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // findText returns null if no view shows the name, and the loop below would then throw.
        View item = findText(activity.getWindow().getDecorView(), name);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        // A label is not necessarily clickable itself, so the loop above climbs to the first
        // ancestor that has a click listener.
        item.performClick();
        // Runs whatever the click posted, so the environment change is visible when this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * string exactly, or null; contentEquals also compares spanned text.
     */
    private static android.widget.TextView findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return (android.widget.TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
