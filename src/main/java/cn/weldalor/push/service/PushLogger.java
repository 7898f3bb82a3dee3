package cn.weldalor.push.service;

import android.util.Log;

import com.obvalia.utils.Logger;

/**
 * The push connection's log, on the system log under the tag "push". The detailed lines of info
 * are written only while the library's debug logging is on.
 */
public class PushLogger {
    private static final String TAG = "push";

    public static void info(String format, Object... args) {
        if (Logger.isEnabled()) {
            Log.i(TAG, String.format(format, args));
        }
    }

    public static void enqueueLog(String message) {
        Log.i(TAG, message);
    }

    public static void logThrowable(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
