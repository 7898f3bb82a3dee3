/*
 * Picks the toast implementation once for each toast and forwards all later calls to that choice.
 * It uses the platform toast when the app's notifications are enabled, and the window-based
 * CustomToast otherwise.
 */
package com.obvalia.utils.toast;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * create custom toast or system toast.
 */

public class ToastFactory implements IToast {

    /**
     * When this returns, the chosen delegate is already configured with text, duration and an 80
     * dp bottom offset.
     */
    public static IToast make(Context context, String text, int duration) {
        return new ToastFactory(context, text, duration);
    }

    /**
     * 判断通知权限是否开启.
     *
     * @param context context
     * @return whether notification has been enabled
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private IToast delegate;

    ToastFactory(Context context, String text, int duration) {
        if (areNotificationsEnabled(context)) {
            // 通知已开启，使用系统Toast
            delegate = SystemToast.make(context, text, duration);
        } else {
            // 否则使用自定义Toast
            delegate = CustomToast.make(context, text, duration);
        }
    }

    @Override
    public IToast setGravity(int gravity, int xOffset, int yOffset) {
        // Returns the delegate, not this wrapper, so chained calls go straight to the chosen
        // implementation.
        return delegate.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public IToast setDuration(long duration) {
        return delegate.setDuration(duration);
    }

    @Override
    public void show() {
        delegate.show();
    }
}
