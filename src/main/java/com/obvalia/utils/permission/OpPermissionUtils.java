package com.obvalia.utils.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.obvalia.utils.SystemProps;

import java.lang.reflect.Method;

/**
 * 权限检查工具类
 */

public class OpPermissionUtils {

    /**
     * 判断某权限是否开启.
     *
     * <p>
     * For android >= 6.0 and it is not FlyMe OS, use {@link Settings}#canDrawOverlays by reflection,
     * otherwise use {@link AppOpsManager}.
     *
     * @param context context
     * @return whether you have permission to draw overlay.
     */
    public static boolean hasOverlayPermission(Context context) {
        // Flyme devices on 6.0+ skip Settings.canDrawOverlays and take the AppOpsManager path
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SystemProps.isFlyme()) {
            return canDrawOverlaysByReflection(context);
        } else {
            return checkOpPermission(context);
        }
    }

    /**
     * Use {@link AppOpsManager} to get if you have permission to draw overlay.
     *
     * @param context context
     * @return whether you have permission to draw overlay.
     */
    private static boolean checkOpPermission(Context context) {
        // Both branches fall through to returning true, so this check reports permission granted
        // when the reflective call fails or the API is below 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method method = AppOpsManager.class.getDeclaredMethod(
                        "checkOp", Integer.TYPE, Integer.TYPE, String.class);
                // 24: OP_SYSTEM_ALERT_WINDOW
                int op = 24;
                // Outside a binder call Binder.getCallingUid returns this process's own uid, so
                // this checks the app itself.
                Integer result = (Integer) method.invoke(manager, op, Binder.getCallingUid(),
                        context.getPackageName());
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                Log.e("OpPermissionUtils", Log.getStackTraceString(e));
            }
        } else {
            Log.e("OpPermissionUtils", "Below API 19 cannot invoke!");
        }
        return true;
    }

    /**
     * 使用反射判断是否允许overlay
     *
     * @param context context
     * @return true if you have permission to draw overlay.
     */
    private static boolean canDrawOverlaysByReflection(Context context) {
        // Starts as true and stays true if the reflective lookup or call throws.
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method canDrawOverlays = Settings.class.getDeclaredMethod("canDrawOverlays",
                        Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log.e("OpPermissionUtils", Log.getStackTraceString(e));
            }
        }
        return result;
    }

}
