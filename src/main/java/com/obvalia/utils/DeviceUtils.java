/*
 * Resolves a device id from, in order, the in-memory cache, stored copies, hardware identifiers,
 * ANDROID_ID and a random UUID. Each resolved id is saved to the private "common" preferences and,
 * when storage permission is granted, to a JSON file. The remaining static helpers cover screen
 * size and density, orientation, locale, main-process detection and opening a market listing.
 */
package com.obvalia.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.utils.permission.PermissionManager;

public class DeviceUtils {

    /**
     * Shared by resolveDeviceId, loadStoredDeviceId and restoreDeviceId; volatile so the
     * unsynchronized null check in resolveDeviceId sees writes made under the lock.
     */
    private static volatile String cachedDeviceId = null;

    public static boolean isSdkAtLeast(int targetLevel) {
        return (Build.VERSION.SDK_INT >= targetLevel);
    }

    /**
     * Serializes generating or loading the id together with saving it.
     */
    private static Object deviceIdLock = new Object();

    /**
     * Passing true reuses the cached or stored id and creates one only when none is usable.
     */
    public static String getDeviceId(Context context) {
        return resolveDeviceId(context, true);
    }

    /**
     * With refresh false a new id is always generated and overwrites both stores. With true, work
     * happens only while the cache is null, and the check is repeated inside the lock so two
     * threads do not both load and save.
     */
    public static String resolveDeviceId(Context context, boolean refresh) {
        if (cachedDeviceId == null || !refresh) {
            synchronized (deviceIdLock) {
                if (!refresh) {
                    cachedDeviceId = generateDeviceId(context);
                    saveDeviceId(context, cachedDeviceId);
                } else if (cachedDeviceId == null) {
                    cachedDeviceId = loadStoredDeviceId(context);
                    // A stored id shorter than 8 characters is treated as missing. This includes
                    // the empty string that loadStoredDeviceId can return from a file lacking the
                    // key.
                    if (cachedDeviceId == null || cachedDeviceId.length() < 8) {
                        cachedDeviceId = generateDeviceId(context);
                    }
                    // Saving even a loaded id rewrites the file copy whenever permission now
                    // allows it.
                    saveDeviceId(context, cachedDeviceId);
                }
            }
        }

        return cachedDeviceId;
    }

    /**
     * apply writes the preferences asynchronously. The file copy is written only with storage
     * permission, so the two stores can differ.
     */
    private static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_id", deviceId);
        editor.apply();
        if (PermissionManager.getInstance().hasStoragePermission(context)) {
            final File idFile = new File(PathManager.getInstance().getPersistentSdDir() + "device_id");
            final JSONObject json = new JSONObject();
            try {
                json.put("device_id", deviceId);
            } catch (JSONException e) {
            }
            FileUtils.writeJsonObject(json, idFile, "utf-8");
        }
    }

    /**
     * Writes the id back to both stores, preferring the cached id over the preferences copy, and
     * does nothing when both are empty.
     */
    public static void restoreDeviceId(Context context) {
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            saveDeviceId(context, cachedDeviceId);
        } else {
            SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            String deviceId = prefs.getString("device_id", "");
            if (!TextUtils.isEmpty(deviceId)) {
                saveDeviceId(context, deviceId);
            }
        }
    }

    /**
     * Also assigns cachedDeviceId from the preferences as a side effect, even when that value is
     * too short to be returned. The file is consulted only when the preferences give nothing
     * usable and storage permission is granted.
     */
    public static String loadStoredDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        cachedDeviceId = prefs.getString("device_id", null);
        if (cachedDeviceId != null && cachedDeviceId.length() >= 8) {
            return cachedDeviceId;
        }
        String deviceId = null;
        if (PermissionManager.getInstance().hasStoragePermission(context)) {
            final File idFile = new File(PathManager.getInstance().getPersistentSdDir() + "device_id");
            final JSONObject idJson = FileUtils.readJsonObject(idFile, "utf-8");
            if (idJson != null) {
                // optString yields an empty string when the key is missing, so callers must check
                // the length.
                deviceId = idJson.optString("device_id");
            }
        }

        return deviceId;
    }

    /**
     * With IMEI 123456789012345 and MAC aa:bb:cc:dd:ee:ff, the result is 123456789012345_aa:bb:cc.
     * A valid MAC with an invalid IMEI gives the full MAC, and an invalid MAC gives the IMEI as
     * is. The result is checked again and falls back to ANDROID_ID, then to a random UUID.
     */
    private static String generateDeviceId(Context context) {
        String deviceId = null;
        String imei = getImei(context);
        String macAddress = getMacAddress(context);

        if (isValidMac(macAddress)) {
            deviceId = macAddress;
            if (isValidId(imei)) {
                int macLen = macAddress.length();
                if (macLen > 8) {
                    macLen = 8;
                }
                macAddress = macAddress.substring(0, macLen);

                deviceId = imei + "_" + macAddress;
            }
        } else {
            deviceId = imei;
        }
        // 若IMEI与MAC都不可用，先用ANDROID_ID，再用随机数
        if (!isValidId(deviceId)) {
            deviceId = getAndroidId(context);
            if (deviceId == null) {
                deviceId = randomUuid();
            }
        }

        return deviceId;
    }

    /**
     * 检查ID是否合法
     * <p/>
     * <p>检查ID是否合法,即检查ID长度不小于8且不全为0或*,满足则认为ID合法.</p>
     */
    private static boolean isValidId(String id) {
        // For example, 00000000 and ****0000 fail, 0000000a passes, and anything shorter than 8
        // characters or null fails.
        if (id != null && id.length() >= 8) {
            for (int i = 0, n = id.length(); i < n; i++) {
                char c = id.charAt(i);
                if (c != '0' && c != '*') {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isValidMac(final String mac) {
        // Rejects null, empty, and this one fixed address.
        return (mac == null || mac.length() == 0 || mac.equals("02:00:00:00:00:00")) == false;
    }

    private static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        if (uuid != null) {
            return uuid.toString();
        }
        return "unknow-" + new Random().nextInt();
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null, empty or this one fixed value give null, which sends generateDeviceId on to a
        // random UUID.
        if (id != null && id.length() > 0 && !id.equals("9774d56d682e549c")) {
            return id;
        }
        return null;
    }

    /**
     * Returns an empty string when the telephony service is missing or any exception is thrown. A
     * null from getDeviceId is passed through, and isValidId rejects both.
     */
    public static String getImei(final Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                imei = "";
            } else {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            imei = "";
        }
        return imei;
    }

    /**
     * Returns null when the Wi-Fi service or connection info is missing, or when any exception is
     * thrown.
     */
    public static String getMacAddress(final Context context) {
        String macAddress = null;
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                macAddress = null;
            } else {
                WifiInfo info = wifi.getConnectionInfo();
                if (info == null) {
                    macAddress = null;
                } else {
                    macAddress = info.getMacAddress();
                }
            }
        } catch (Exception e) {
            macAddress = null;
        }
        return macAddress;
    }

    /**
     * Without a context the density is taken as 3, and the result truncates toward zero: 10.5 dp
     * at density 2 gives 21 px.
     */
    public static int dpToPx(float dp, Context context) {
        if (context == null) {
            return (int) (3.0f * dp);
        }
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.density);
        return (int) px;
    }

    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi is divided by the 160 dpi baseline, so at 480 dpi, 90 px gives 30 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getSmallerScreenSize(Context ctx) {
        if (ctx == null) {
            // A null context yields 1 instead of a real size.
            return 1;
        }
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return (width <= height) ? width : height;
    }

    public static int getLargerScreenSize(@NonNull Context ctx) {
        // Still checks for null despite the annotation and returns 1.
        if (ctx == null) {
            return 1;
        }
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return (width >= height) ? width : height;
    }

    public static int getStatusBarHeight(@NonNull Context ctx) {
        // Looks up the system status bar dimension by name and returns 0 when no such resource
        // exists.
        final int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ctx.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Finds the entry whose pid matches this process and compares its name to the package name
     * ignoring case. It returns false when the service, the list or a matching pid is missing, or
     * when the name differs.
     */
    public static boolean isMainProcess(Application app) {
        boolean isMainProcess = false;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            int mypid = android.os.Process.myPid();
            String mainProcessName = app.getPackageName();
            if (processInfos != null) {
                for (int i = 0; i < processInfos.size(); i++) {
                    if (processInfos.get(i).pid == mypid) {
                        String processName = processInfos.get(i).processName;
                        if (processName != null && processName.equalsIgnoreCase(mainProcessName)) {
                            isMainProcess = true;
                        }
                        // Pids are unique, so the scan stops at the first match whatever its name.
                        break;
                    }
                }
            }

        }
        return isMainProcess;
    }

    public static void openMarket(Context context, String packageName) {
        String url = "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        // When no activity can handle the market link, nothing is started.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static boolean isChineseLocale() {
        // Checks whether the default language code contains zh.
        return Locale.getDefault().getLanguage().contains("zh");
    }

    public static boolean isPortrait(Context context) {
        boolean result = false;
        // A null context counts as not portrait.
        if (context != null) {
            result = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }
        return result;
    }

    public static int getScreenWidth(Context context) {
        // In portrait the width is the smaller side; a null context takes the landscape branch and
        // gets 1.
        return isPortrait(context) ? getSmallerScreenSize(context) : getLargerScreenSize(context);
    }

    public static int getScreenHeight(Context context) {
        return isPortrait(context) ? getLargerScreenSize(context) : getSmallerScreenSize(context);
    }
    /**
     * 判断屏幕尺寸是否为large及以上
     */
    public static boolean isLargeScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK;
        // Masks out the size bits and compares them; because size constants ascend, extra-large
        // also passes.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
