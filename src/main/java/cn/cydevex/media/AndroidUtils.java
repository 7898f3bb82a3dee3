/*
 * Static device helpers built on DeviceUtils. The first few methods only forward to inherited
 * helpers under other names. The rest call Android APIs directly: converting sp to pixels, reading
 * screen density, showing the keyboard, checking for or launching another package, installing an
 * APK, opening the unknown-sources settings page and asking the launcher for a shortcut. No state
 * is kept, so each call stands alone and any order is fine.
 */
package cn.cydevex.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import cn.cydevex.ui.ViewUtils;
import com.obvalia.utils.DeviceUtils;

/**
 * DeviceUtils under the name this library's callers use, with the few helpers it lacks.
 */
public class AndroidUtils extends DeviceUtils {

    /**
     * Forwards to the inherited isSdkAtLeast. The next three methods forward to inherited
     * screen-size helpers in the same way.
     */
    public static boolean isApiLevelAtLeast(int level) {
        return isSdkAtLeast(level);
    }

    public static int getMinScreenSize(Context context) {
        return getSmallerScreenSize(context);
    }

    public static int getMaxScreenSize(Context context) {
        return getLargerScreenSize(context);
    }

    public static boolean isTablet(Context context) {
        return isLargeScreen(context);
    }

    /**
     * applyDimension returns a float pixel count, and adding 0.5 before the int cast rounds
     * positive values to the nearest pixel. For example, 14sp at a scaled density of 3.0 is 42.0,
     * which gives 42, and 1.7 gives 2 where a plain cast would give 1.
     */
    public static int spToPx(float sp, Context context) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static void hideSoftKeyboard(Activity activity) {
        ViewUtils.hideKeyboard(activity);
    }

    /**
     * Focus is requested first because the input method attaches to the focused view. When the
     * view or the input method service is null, nothing happens.
     */
    public static void showSoftKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * With flags 0 the lookup asks for no extra package data. It throws NameNotFoundException when
     * the package is absent, and that case is turned into false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launcher activity of the given app; false when it has none.
     */
    public static boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // NEW_TASK lets the launch work from a context that is not an activity, such as an
        // application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Hands the APK to the system installer through the FileProvider of the given authority.
     */
    public static void installApk(Context context, String authority, File apk) {
        Uri uri = isSdkAtLeast(Build.VERSION_CODES.N) ? FileProvider.getUriForFile(context, authority, apk) : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read-grant flag lets the installer open the content URI. Without it, the installer
        // could not read the file behind the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing installer activity is caught here; other exceptions from
            // startActivity still reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * Opens the system page where the user lets this app install other apps.
     */
    public static void openUnknownSourcesSettings(Context context) {
        // The package: URI opens this app's own entry on the settings page instead of the full
        // list of apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Asks the launcher to add a home-screen shortcut that opens {@code target}. */
    public static void createShortcut(Context context, int iconResId, Class<?> target, String name) {
        Intent launch = new Intent(context, target);
        // MAIN plus LAUNCHER makes the shortcut start the target the same way a launcher icon
        // would.
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconResId));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // Asks the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }
}
