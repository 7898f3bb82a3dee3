/*
 * Tracks the app's live activities and whether the app is in the background, and passes each
 * activity lifecycle step to StatisticsManager. The app is marked as background when an activity
 * stops while the screen is off, or when the system reports TRIM_MEMORY_UI_HIDDEN. It is marked as
 * foreground again on the next resume. Each switch updates logging state and notifies the
 * registered ForegroundListener objects. Framework callbacks arrive only after init has registered
 * the instance.
 */
package com.obvalia.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;

import com.obvalia.log.LogManager;
import com.obvalia.log.LogManager2;
import com.obvalia.log.LogReporter2;
import com.obvalia.utils.SyncTime;

import java.util.ArrayList;
import java.util.List;

public class LifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static volatile LifecycleTracker instance;
    /**
     * Wall-clock time of the last switch to background, used on return to measure how long the app
     * was away.
     */
    private long backgroundTime;
    private boolean inBackground;
    /**
     * Activities in creation order, without duplicates, until each is destroyed; the last one
     * counts as the top.
     */
    private List<Activity> activities = new ArrayList<>();
    private List<ForegroundListener> listeners = new ArrayList<>();

    private LifecycleTracker() {

    }

    /**
     * Registration, the SyncTime seed and the session-start log happen only when init is the call
     * that creates the instance. If getInstance runs first, init returns that instance without
     * registering anything.
     */
    public static LifecycleTracker init(Application application) {
        if (instance == null) {
            synchronized (LifecycleTracker.class) {
                if (instance == null) {
                    SyncTime.lastTime = LogManager2.nextId();
                    instance = new LifecycleTracker();
                    if (application != null) {
                        application.registerActivityLifecycleCallbacks(instance);
                        application.registerComponentCallbacks(instance);
                        LogReporter2.logSessionStart();
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Creates a bare instance, without registering callbacks or seeding SyncTime.
     */
    public static LifecycleTracker getInstance() {
        if (instance == null) {
            synchronized (LifecycleTracker.class) {
                if (instance == null) {
                    instance = new LifecycleTracker();
                }
            }
        }

        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        StatisticsManager.getInstance().recordCreate(activity.getClass().getName());
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        StatisticsManager.getInstance().recordStart(activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        StatisticsManager.getInstance().recordResume(activity.getClass().getName());
        // Only the first resume after a switch to background dispatches; ordinary resumes between
        // activities change nothing.
        if (!isNullActivity(activity) && inBackground) {
            inBackground = false;
            dispatchBackgroundChange(inBackground);
        }
    }

    private void dispatchBackgroundChange(boolean background) {
        if (background) {
            backgroundTime = System.currentTimeMillis();
            LogManager.getInstance().flush(7);
            notifyBackground();
        } else {
            // 从后台返回且离开超过30秒时，重新获取时间戳
            if (System.currentTimeMillis() - backgroundTime >= 3 * 1000 * 10) {
                SyncTime.lastTime = LogManager2.nextId();
            }

            // With no tracked activity, the session-end log is skipped but listeners are still
            // notified.
            Activity activity = getTopActivity();
            if (activity != null) {
                LogReporter2.logSessionEnd(activity.getClass().getName());
            }
            notifyForeground();
        }
    }

    private void notifyBackground() {
        for (ForegroundListener listener : listeners) {
            listener.onBackground();
        }
    }

    private void notifyForeground() {
        for (ForegroundListener listener : listeners) {
            listener.onForeground();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isScreenOn(Context context) {
        // Defaults to true, so a failing power service query never marks the app as background.
        boolean result = true;

        try {
            result = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        } catch (Exception ex) {
            // ignore
        }

        return result;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        StatisticsManager.getInstance().recordPause(activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop while the screen is on does not switch state here; that case is left to
        // onTrimMemory.
        if (!isScreenOn(activity.getApplicationContext())) {
            if (!inBackground) {
                inBackground = true;
                dispatchBackgroundChange(inBackground);
            }
        }
        StatisticsManager.getInstance().recordStop(activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored, and the inBackground check keeps a repeated signal from
        // dispatching twice.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (!inBackground) {
                inBackground = true;
                dispatchBackgroundChange(inBackground);
            }
        }
    }

    private boolean isNullActivity(Activity activity) {
        return activity == null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    public boolean isInBackground() {
        return inBackground;
    }

    private void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    private void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    synchronized public Activity getTopActivity() {
        // Returns null when no activity is tracked.
        return activities.size() > 0 ? activities.get(activities.size() - 1) : null;
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
