package cn.cydevex.media;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Activity state checks for views and bridges that hold a context.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True for a null activity, or one that is finishing or already destroyed.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; null when none wraps the context.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
