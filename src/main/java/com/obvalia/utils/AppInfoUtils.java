/*
 * Static helpers that report facts about the running app and the clock: whether the local hour
 * falls in a night window, the package's version name and version code from the package manager,
 * and creation of a marker file in a directory. The methods share no state. Failures are logged or
 * ignored and turned into a default return value, not thrown.
 */
package com.obvalia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class AppInfoUtils {

    public static boolean isNightTime(){
        long beginTime = System.currentTimeMillis();
        SimpleDateFormat formatter1 = new SimpleDateFormat("HH");
        String time_str = formatter1.format(beginTime).toString();
        Logger.verbose("time_str: " + time_str);

        // The two-digit hour string compares lexically, so "00" through "07" and "23" count as
        // night; at 22:59 the hour is "22", which is neither below "08" nor at least "23", so the
        // result is false.
        return time_str.compareTo("08") < 0 || time_str.compareTo("23") >= 0;
    }

    public static String getVersionName(Context context) {
        // Stays "unknown" when the lookup throws or the version name is empty.
        String version = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (!TextUtils.isEmpty(info.versionName)) {
                version = info.versionName;
            }
        }  catch (Exception e) {
            Logger.error(e.toString());
        }
        return version;
    }

    public static int getVersionCode(Context context){
        // Stays -1 if the package lookup throws.
        int versionCode = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.toString());
        }
        return versionCode;
    }

    public static void createNoMediaFile(String path) {
        // Adds a separator so that "dir" and "dir/" both yield "dir/.nomedia".
        if(!path.endsWith("/")){
            path = path + "/";
        }
        File file = new File(path + ".nomedia");
        if (file.exists()) {
            return;
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            // 成功失败不重要
        }
    }
}
