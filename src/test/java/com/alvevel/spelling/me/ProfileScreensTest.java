/*
 * Drives the My tab end to end inside MainActivity against the Loopback server. The course-id
 * request is made to fail first so the tab shows its error view, then the failure is lifted and
 * the error view's retry is expected to fill the header and the entry list. The test method only
 * builds the activity and makes sure it is torn down; the helper does the interaction, and the two
 * share the server and the failing path. The steps run in a fixed order because the copy, entry
 * click, pull refresh and settings checks all need the data the retry loaded.
 */
package com.alvevel.spelling.me;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.me.view.MineHeadView;
import com.alvevel.spelling.setting.view.SettingsActivity;
import com.alvevel.spelling.start.RealTabs;
import com.obvalia.Loopback;

import cn.cydevex.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My tab, reached from MainActivity (where a notification lands) with the seed's child signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
public class ProfileScreensTest {

    /** A failed load shows the error view, its retry loads the header and entries; an entry opens its page, the id is copied, a pull refreshes. */
    @Test
    public void myTabLoadsHeaderAndEntries() throws Exception {
        // The server handle is kept so the failing path can be switched off later and its call log
        // counted.
        AppServer server = Loopback.server();
        Loopback.settle();
        Loopback.signIn("13800000000");
        String courseId = "/wechat/wechatcourse/defult/courseid/get";
        // The path fails before MainActivity is built, so the tab's first load errors out and the
        // retry path can be exercised.
        server.setPathFailing(courseId, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            myTab(server, controller.get(), courseId);
        } finally {
            // Teardown runs even when an assertion fails, so the activity is not left running into
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    private static void myTab(AppServer server, MainActivity main, String courseId) throws Exception {
        // Clicks the tab view at index 1, then idles so the tab switch runs and getCurrentActivity
        // returns the tab's UserActivity.
        main.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.vgTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserActivity my = (UserActivity) main.getCurrentActivity();
        View err = my.findViewById(R.id.errView);
        // The first load fails here because the course-id path is still failing.
        Loopback.await(() -> err.getVisibility() == View.VISIBLE);

        // The failure must be lifted before the retry click; otherwise the retry fails again and
        // the list keeps only its pull head.
        server.setPathFailing(courseId, false);
        err.performClick();
        RecyclerView list = my.findViewById(R.id.recyclerView);
        // More than two items means the entries arrived, not just the pull head.
        Loopback.await(() -> list.getAdapter().getItemCount() > 2);
        MineHeadView head = my.findViewById(R.id.head);
        Loopback.await(() -> "Lily".contentEquals(head.getTitle().getText()));
        assertEquals("120", head.getShellCountTV().getText().toString());
        // the seed shows the recommend, teacher, refund description, reminder, help and coupon entries, after the pull head
        assertEquals(6 + 1, list.getAdapter().getItemCount());

        // Copying the account puts the seed's account id on the clipboard, read back from the
        // application's ClipboardManager.
        head.getCopyAccount().performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1000000", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The list is measured and laid out at 720 by 2000 pixels so that view holders exist for
        // its first positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        // Position 0 is the pull head, so position 1 is the first entry; clicking it starts
        // WebViewActivity.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        // Counts the course-id calls made so far, so the pull can be shown to cause a new one.
        long before = server.calls.stream().filter(c -> c.endsWith(courseId)).count();
        long t = SystemClock.uptimeMillis();
        // A drag: down at y=10, moves every 200 px from 200 to 1600 with event times 200 ms apart,
        // then up at 1600 at t+1800, a 1590 px pull down the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 200; y <= 1600; y += 200) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1800, MotionEvent.ACTION_UP, 100, 1600, 0));
        // The refresh is proven by the course-id count growing; by then the course list path must
        // also appear in the call log.
        Loopback.await(() -> server.calls.stream().filter(c -> c.endsWith(courseId)).count() > before);
        assertTrue(server.calls.stream().anyMatch(c -> c.endsWith("/wechat/wechatcourse/course/get")));

        // the settings icon also opens Settings, by its route
        my.findViewById(R.id.goToSetting).performClick();
        // The idle lets the route start the activity before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
