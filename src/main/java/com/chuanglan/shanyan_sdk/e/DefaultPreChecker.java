/*
 * Lazily creates one shared pre-checker. Its check runs SDK preparation only when no stored
 * pre-result is set, the caller allows it, and the permission and environment checks pass, then
 * reports the outcome to ResultTracker.
 */
package com.chuanglan.shanyan_sdk.e;

import android.content.Context;

import com.chuanglan.shanyan_sdk.AuthState;
import com.chuanglan.shanyan_sdk.c.PermissionUtils;
import com.chuanglan.shanyan_sdk.c.SdkUtils;
import com.chuanglan.shanyan_sdk.c.SpHelper;

public class DefaultPreChecker extends PreChecker {
    /**
     * Marked volatile so the double-checked lock publishes a fully built instance.
     */
    private static volatile DefaultPreChecker instance = null;

    public static PreChecker getInstance() {
        if (instance == null) {
            synchronized (DefaultPreChecker.class) {
                if (instance == null) {
                    instance = new DefaultPreChecker();
                }
            }
        }
        return instance;
    }

    @Override
    public void check(Context context, Boolean check) {
        try {
            // The flag defaults to false, so a fresh store proceeds, while a stored true skips all
            // preparation.
            Boolean preResult = (Boolean) SpHelper.get(context, "preResult", false);
            if (preResult != null &&
                    !preResult &&
                    check &&
                    PermissionUtils.checkPermissions(context, null) &&
                    PermissionUtils.checkEnvironment(context)) {
                AuthState.startTime = System.currentTimeMillis();
                ResultTracker.getInstance().markStart();
                SdkUtils.prepare(context);
                ResultTracker.getInstance().onCheckSuccess(1, "check_success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null check argument fails on unboxing and is reported here too.
            ResultTracker.getInstance().onCheckFailed(0, "check_failed");
        }
    }
}
