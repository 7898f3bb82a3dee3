/*
 * Static helpers that color the status bar and switch its icons between light and dark across
 * Android versions and two vendor systems. On Lollipop and later the window's status bar color is
 * set directly. On KitKat the bar is made translucent and a colored View of status-bar height is
 * added to the decor view. The dark-mode path checks Flyme, then MIUI, then Marshmallow's
 * light-status-bar flag, and each branch then applies the color. Colors pass through withAlpha,
 * and defaultColor and defaultAlpha are shared static settings for the apply-default methods.
 */
package cn.cydevex.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class StatusBarUtil {

    /**
     * Left at 0 and 0f, these give color 0 with alpha 0, which is a fully transparent bar.
     */
    public static int defaultColor;
    public static float defaultAlpha;

    public static void applyDefaultStatusBar(Activity activity) {
        setStatusBarColor(activity, defaultColor, defaultAlpha);
    }

    public static void setStatusBarColor(Activity activity, int statusBarColor, @FloatRange(from = 0f, to = 1f) float alpha) {

        setStatusBarColor(activity.getWindow(), statusBarColor, alpha);
    }

    /**
     * API 21 and up sets the color directly and lays content out under the bar; API 19–20 uses a
     * translucent bar plus a tint view; API 17–18 sets layout flags only, with no color; below 17
     * nothing happens.
     */
    public static void setStatusBarColor(Window window, int statusBarColor, @FloatRange(from = 0f, to = 1f) float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(withAlpha(statusBarColor, alpha));

            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            // Layout flags let content extend under the status bar; setStatusBarPadding offsets a
            // title view for that space.
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            addStatusBarTintView((ViewGroup) window.getDecorView(), statusBarColor, alpha);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            int uiOptions = window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    public static void applyDefaultDarkStatusBar(Activity activity) {
        setStatusBarDarkMode(activity.getWindow(), defaultColor, defaultAlpha);
    }

    /**
     * Flyme and MIUI are checked before the API level, so those systems use their own dark-icon
     * call and then the normal color path. Elsewhere on API 19–22 the icons stay as they are and
     * only the tint is applied.
     */
    public static void setStatusBarDarkMode(Window window, int statusBarColor, @FloatRange(from = 0f, to = 1f) float alpha) {
        if (isFlymeOs()) {
            setMeizuDarkIcon(window, true);
            setStatusBarColor(window, statusBarColor, alpha);
        } else if (isMiui()) {
            setMiuiDarkIcon(window, true);
            setStatusBarColor(window, statusBarColor, alpha);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setMarshmallowDarkIcon(window, true);
            setStatusBarColor(window, statusBarColor, alpha);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            addStatusBarTintView((ViewGroup) window.getDecorView(), statusBarColor, alpha);
        } else {
            // Below API 19 this only sets layout flags on API 17–18 and does nothing earlier.
            setStatusBarColor(window, statusBarColor, alpha);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void setMarshmallowDarkIcon(Window window, boolean darkIcon) {
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        if (darkIcon) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Toggles the dark status bar icon flag through Meizu's hidden layout params.
     */
    public static boolean setMeizuDarkIcon(Window window, boolean darkIcon) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, so it is read with a null target; the bit is then
                // set or cleared in meizuFlags and written back with setAttributes. Returns false
                // when window is null or any reflective step throws.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (darkIcon) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                Log.e("StatusBar", "darkIcon: failed");
            }
        }
        return result;
    }

    /**
     * Toggles the dark status bar mode through MIUI's extra window flags.
     */
    public static boolean setMiuiDarkIcon(Window window, boolean darkIcon) {
        Class<? extends Window> clazz = window.getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(window, darkIcon ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setMarshmallowDarkIcon(window, darkIcon);
        }
        return true;
    }

    /**
     * @return 是否是Flyme4.0+
     */
    public static boolean isFlymeOs() {
        if (Build.FINGERPRINT.contains("Flyme_OS_4")
                || Build.VERSION.INCREMENTAL.contains("Flyme_OS_4")
                || Pattern.compile("Flyme OS [4|5]", Pattern.CASE_INSENSITIVE).matcher(Build.DISPLAY).find()) {
            return true;
        }
        return false;
    }

    /**
     * @return 是否是MIUI6+
     */
    public static boolean isMiui() {
        // Reads ro.miui.ui.version.name through the hidden SystemProperties.get and strips v or V:
        // "V12" gives 12 and true, while "V5" gives false. A non-numeric value or a reflection
        // failure throws and yields false.
        boolean result = false;
        String miuiVersion = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            miuiVersion = (String) get.invoke(null, "ro.miui.ui.version.name");

            result = Integer.parseInt(miuiVersion.replaceAll("[vV]", "")) >= 6;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * 对于Android4.2及以上版本，且存在顶部Title View时，设置顶部Padding以避免View被Status
     * Bar遮挡
     */
    public static void setStatusBarPadding(Context context, View titleView) {
        // Only a fixed positive height grows by the bar height; MATCH_PARENT and WRAP_CONTENT are
        // negative and left alone, while top padding always grows. Each call adds the height
        // again, so calling twice doubles the offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
            if (layoutParams != null && layoutParams.height > 0) {
                layoutParams.height += getStatusBarHeight(context);
            }

            int top = titleView.getPaddingTop() + getStatusBarHeight(context);
            int bottom = titleView.getPaddingBottom();
            int left = titleView.getPaddingLeft();
            int right = titleView.getPaddingRight();
            titleView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * The tint view carries the id android.R.id.custom, so later calls find and recolor it rather
     * than add another. A new view is created only when the color is non-zero, but an existing one
     * is recolored even to 0.
     */
    public static void addStatusBarTintView(ViewGroup decorView, int statusBarColor, @FloatRange(from = 0f, to = 1f) float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarTintColor = withAlpha(statusBarColor, alpha);
            View statusBarTintView = decorView.findViewById(android.R.id.custom);
            if (statusBarTintView == null && statusBarTintColor != 0) {
                statusBarTintView = new View(decorView.getContext());
                statusBarTintView.setId(android.R.id.custom);
                statusBarTintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, StatusBarUtil.getStatusBarHeight(decorView.getContext())));
                decorView.addView(statusBarTintView);
            }
            if (statusBarTintView != null) {

                statusBarTintView.setBackgroundColor(statusBarTintColor);
            }
        }
    }

    /**
     * Example: 0x3366CC with alpha 0.5 has no alpha bits, so a is 255 and the result is
     * 0x7F3366CC; 0x80FF0000 with alpha 1 keeps 0x80.
     */
    public static int withAlpha(int statusBarColor, @FloatRange(from = 0f, to = 1f) float alpha) {
        // a color without alpha bits is treated as fully opaque
        int a = (statusBarColor & 0xFF000000) == 0 ? 255 : statusBarColor >>> 24;
        return (int) (a * alpha) << 24 | (statusBarColor & 0x00FFFFFF);
    }

    /**
     * Uses the platform's status_bar_height dimension, or 24dp converted with the system display
     * metrics when that resource is absent.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        } else {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, Resources.getSystem().getDisplayMetrics());
        }
    }

    /**
     * true clears FLAG_FULLSCREEN and false adds it; a null activity or window makes the call do
     * nothing.
     */
    public static void setFullScreen(Activity activity, boolean isFullScreen) {
        Window window = (activity == null || activity.getWindow() == null) ? null : activity.getWindow();
        if (window != null) {
            if (isFullScreen) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
