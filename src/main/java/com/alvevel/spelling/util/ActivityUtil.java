/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper layers.
 */
package com.alvevel.spelling.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtil {
    public static Activity getActivity(Context context) {
        // Walks base contexts until it meets an Activity; a context that is not a ContextWrapper,
        // null included, ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
