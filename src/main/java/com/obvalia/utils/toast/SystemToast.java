/*
 * Wraps one platform Toast and forwards gravity, duration, text and show to it. On Android 5.0 to
 * 7.1, when ToastUtils.compatEnabled is set, the constructor replaces the internal handler of the
 * toast's TN object with a ToastHandler, so that a failure while displaying is caught.
 */
package com.obvalia.utils.toast;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.obvalia.utils.DeviceUtils;

import java.lang.reflect.Field;

/**
 * system toast
 */

public class SystemToast implements IToast {

    public static IToast make(Context context, String text, long duration) {
        return new SystemToast(context).setText(text)
                .setDuration(duration).setGravity(Gravity.BOTTOM, 0,
                        DeviceUtils.dpToPx(80.0f, context));
    }

    private Context context;
    private Toast toast;

    public SystemToast(Context context) {
        this.context = context;
        // The toast starts with empty text; make() fills it through setText afterwards.
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // compatEnabled is read only here, so changing it affects toasts created afterwards
            // and not existing ones.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ToastUtils.compatEnabled) {
                // android 5.0 至 7.1 上替换TN的Handler
                hookTransientNotification(toast);
            }
        }
    }

    @Override
    public IToast setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
        return this;
    }

    @Override
    public IToast setDuration(long duration) {
        toast.setDuration((int) duration);
        return this;
    }

    public IToast setText(String message) {
        toast.setText(message);
        return this;
    }

    @Override
    public void show() {
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * A missing field or an access failure is printed and leaves the original handler in place, so
     * the toast still shows, just without the guarded handling.
     */
    private static void hookTransientNotification(Toast toast) {
        try {
            Field mTNField = toast.getClass().getDeclaredField("mTN");
            mTNField.setAccessible(true);
            Object mTN = mTNField.get(toast);
            if (mTN != null) {
                Field mHandlerField = mTN.getClass().getDeclaredField("mHandler");
                //拿到mHandler 并替换成自己的
                mHandlerField.setAccessible(true);
                // The handler receives the TN object so that it can invoke TN's own show and hide
                // methods.
                mHandlerField.set(mTN, new ToastHandler(mTN));
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
