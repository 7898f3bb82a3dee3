/*
 * Checks the red dot on the My tab of MainActivity, driven by FunctionNotifyManager's fetched
 * items and read marks, from unread through marked read.
 */
package com.alvevel.spelling.app.notify;

import android.os.Looper;
import android.view.View;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.start.RealTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The My tab's red dot in MainActivity, from FunctionNotifyManager's items and read marks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
public class ProfileScreensTest {

    /** An unread "me" item shows the dot on the My tab; marking it read hides it. */
    @Test
    public void myTabDotShowsWhileUnread() {
        FunctionNotifyManager notify = FunctionNotifyManager.getInstance();
        // Giving the "me" item a fetched time of 5 before the activity starts leaves it newer than
        // any read mark, so it counts as unread when the tabs are built.
        notify.fetchedItems.updateTime("me", 5);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The My tab is the child at index 1 of the tab widget; its dot is the vCrumb view.
            View dot = controller.get().getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.vCrumb);
            assertEquals(View.VISIBLE, dot.getVisibility());

            notify.markRead("me");
            // The dot is hidden through work posted to the main looper, so the looper is idled
            // before checking.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, dot.getVisibility());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
