// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.c;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public final class PermissionUtils {
    /** Checked when no permission list is given. */
    private static final String[] DEFAULT_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    private PermissionUtils() {
    }

    /** True when every permission (DEFAULT_PERMISSIONS when null) is granted to this app. */
    public static boolean checkPermissions(Context context, String[] permissions) {
        String[] toCheck = permissions != null ? permissions : DEFAULT_PERMISSIONS;
        for (String permission : toCheck) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** One-click login needs a SIM card in the ready state. */
    public static boolean checkEnvironment(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
