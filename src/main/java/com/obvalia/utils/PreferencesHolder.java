/*
 * Keeps the application context and opens the private "common" preferences file, the same file in
 * which DeviceUtils stores the device id.
 */
package com.obvalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHolder {

    private Context context;
    private SharedPreferences prefs;

    public PreferencesHolder(Context context) {
        this.context = context.getApplicationContext();
    }

    public SharedPreferences getPrefs() {
        // Opened on the first call and reused afterwards.
        if (prefs == null) {
            this.prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public Context getContext() {
        return context;
    }
}
