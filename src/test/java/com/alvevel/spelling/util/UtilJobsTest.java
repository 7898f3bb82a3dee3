package com.alvevel.spelling.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    /** J4: /util/open launches an installed app by package, else opens its market page. */
    @Test
    public void openRouteLaunchesAppOrItsMarketPage() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.other.app");
        ActivityInfo info = new ActivityInfo();
        info.packageName = "org.other.app";
        info.name = "org.other.app.Main";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "org.other.app";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.other.app";
        pkg.applicationInfo = info.applicationInfo;
        pkg.activities = new ActivityInfo[]{info};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("org.other.app", "org.other.app.Main"),
                        new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(Router.getInstance().open(activity, "/util/open?cmp=org.other.app"));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.other.app.Main", launched.getComponent().getClassName());

        assertTrue(Router.getInstance().open(activity, "/util/open?cmp=org.missing.app"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(market.getData()), String.valueOf(market.getData()).contains("org.missing.app"));
    }

    /** J5: two fingers held on the trigger view open the environment sheet; choosing "test" sends the next request to the test host. */
    @Test
    public void switchingEnvironmentSendsNextRequestToChosenHost() throws Exception {
        AppServer server = AppServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View trigger = new View(activity);
        new DebugEnvHelper(activity).setupTouchTrigger(trigger);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        android.widget.TextView test = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "test");
        test.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ServerApi.env);

        int before = server.calls.size();
        boolean[] done = {false};
        ServerApi.post("/appconfig/feature_check/list", new org.json.JSONObject(), task -> done[0] = true);
        Loopback.await(() -> done[0]);
        assertTrue(server.calls.subList(before, server.calls.size()).toString(),
                server.calls.subList(before, server.calls.size()).contains("test.host.example /klian/appconfig/feature_check/list"));
    }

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
