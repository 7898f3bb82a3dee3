/*
 * Static connectivity checks built on ConnectivityManager, plus a helper that opens the system
 * wireless settings. Each check returns false when the connectivity service is unavailable. The
 * checks read NetworkInfo snapshots, either of the active network or of every network the manager
 * reports.
 */
package com.obvalia.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obvalia.utils.Logger;

public class NetworkUtils {
    /**
     * True when the active network is connected; otherwise true if any network from
     * getAllNetworkInfo is connected. The second pass catches a connected network that is not the
     * active one.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.warn("get CONNECTIVITY_SERVICE failed");
            return false;
        }

        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            Logger.verbose("" + activeInfo.getTypeName() + " net is connected");
            return true;
        }

        NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
        if (netInfos != null) {
            for (NetworkInfo info : netInfos) {
                if (info.isConnected()) {
                    Logger.verbose("" + info.getTypeName() + " net is connected");
                    return true;
                }
            }
        }
        Logger.verbose("no net is connected");
        return false;
    }

    /**
     * True only if some network is in the CONNECTING state; a network that is already connected
     * does not count, which is why HostSwitcher also checks isNetworkConnected.
     */
    public static boolean isAnyNetworkConnecting(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            Logger.warn("get CONNECTIVITY_SERVICE failed");
            return false;
        }

        NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
        if (netInfos != null) {
            for (NetworkInfo info : netInfos) {
                Logger.verbose("type: " + info.getTypeName() + ", state: " + info.getState());
                if (NetworkInfo.State.CONNECTING == info.getState()) {
                    Logger.verbose("" + info.getTypeName() + " isConnectedOrConnecting");
                    return true;
                }
            }
            Logger.verbose("all net is disconnected");
        } else {
            Logger.warn("getAllNetworkInfo failed");
            return false;
        }
        return false;
    }

    /**
     * Only the first Wi-Fi entry in the list decides the result; with no Wi-Fi entry the result is
     * false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        if (allNetworkInfo != null) {
            for (NetworkInfo networkInfo : allNetworkInfo) {
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    return networkInfo.isConnected();
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * From Honeycomb on, this uses the public wireless-settings action; older releases target the
     * settings app's component directly. Any failure to launch, such as no matching activity, is
     * printed and then ignored.
     */
    public static void openWirelessSettings(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        } else {
            intent = new Intent();
            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
