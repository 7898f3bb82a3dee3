/*
 * Static holder for a Context; getContext returns null until setContext has been called.
 */
package com.obvalia.utils;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
