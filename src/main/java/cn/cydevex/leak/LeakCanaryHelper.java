package cn.cydevex.leak;

import android.app.Application;

/**
 * Hook for a leak watcher at start. Leak watching is a debug-build tool and this build ships no
 * watcher, so init leaves the application as it is.
 */
public final class LeakCanaryHelper {

    private LeakCanaryHelper() {
    }

    public static void init(Application application) {
    }
}
