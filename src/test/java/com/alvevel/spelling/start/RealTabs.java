package com.alvevel.spelling.start;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's default shadows of TabActivity, ActivityGroup, TabHost and its TabSpec answer a
 * detached TabHost and host no tab activities. These implement nothing, so the framework's own
 * code runs; only LocalActivityManager, whose framework code needs the system's ActivityThread,
 * starts each tab's activity the way Robolectric starts one (its window is not attached, so the
 * TabHost can hold its decor view), and pauses and resumes them with the host and on a tab switch, as
 * the framework does. Use with @Config(shadows = ...).
 */
public final class RealTabs {

    @Implements(TabActivity.class)
    public static class Activity extends org.robolectric.shadows.ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends org.robolectric.shadows.ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class Host extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Manager {
        private final Map<String, android.app.Activity> started = new HashMap<>();
        private final Map<String, ActivityController<? extends android.app.Activity>> controllers = new HashMap<>();
        private android.app.Activity current;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // As the framework does: the tab left is paused, the one shown again resumed.
            android.app.Activity shown = started.get(id);
            if (current != null && current != shown && resumed) controllerOf(current).pause();
            if (shown != null && (current != shown || !resumed)) controllerOf(shown).resume();
            resumed = true;
            current = shown;
            if (current == null) {
                Class<? extends android.app.Activity> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
                ActivityController<? extends android.app.Activity> controller =
                        Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
                current = controller.get();
                started.put(id, current);
                controllers.put(id, controller);
            }
            return current.getWindow();
        }

        @Implementation
        protected android.app.Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected void dispatchResume() {
            if (current != null && !resumed) controllerOf(current).resume();
            resumed = true;
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && resumed) controllerOf(current).pause();
            resumed = false;
        }

        private ActivityController<? extends android.app.Activity> controllerOf(android.app.Activity activity) {
            for (Map.Entry<String, android.app.Activity> entry : started.entrySet()) {
                if (entry.getValue() == activity) return controllers.get(entry.getKey());
            }
            throw new IllegalStateException("not a tab: " + activity);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends android.app.Activity> controller : controllers.values()) {
                if (controller.get() == current && resumed) controller.pause();
                controller.stop().destroy();
            }
            controllers.clear();
        }

        @Implementation
        protected android.app.Activity getActivity(String id) {
            return started.get(id);
        }
    }
}
