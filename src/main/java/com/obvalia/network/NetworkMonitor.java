/*
 * Tracks connectivity in static fields and passes changes on to registered listeners. register
 * records the connected flag and network type, then subscribes one receiver to connectivity
 * broadcasts. Each broadcast refreshes that state and calls every listener with the new values.
 * Until register runs, the getters return default values.
 */
package com.obvalia.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor extends BroadcastReceiver {
    public interface NetworkChangeListener {
        void onNetworkChanged(boolean isConnected, int networkType, int networkSubType);
    }

    private static List<NetworkChangeListener> listeners = new ArrayList<NetworkMonitor.NetworkChangeListener>();
    private static boolean connected;
    private static boolean registered = false;
    private static int networkType;
    private static int networkSubType;

    public static boolean isConnected() {
        return connected;
    }

    public static void register(Context context) {
        // The static flag turns repeated calls into no-ops, so at most one receiver is registered.
        if (!registered) {
            NetworkMonitor monitor = new NetworkMonitor();
            NetworkMonitor.connected = NetworkUtils.isNetworkConnected(context);
            updateNetworkType(context);
            // With no handler given, onReceive, and so every listener call, runs on the main
            // thread.
            context.registerReceiver(monitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                    null, null);
            registered = true;
        }
    }

    public static int getNetworkType() {
        return networkType;
    }

    public static int getNetworkSubType() {
        return networkSubType;
    }

    /**
     * With no active network the previous type and subtype are kept, so getNetworkType can still
     * report the last network after a disconnect.
     */
    private static void updateNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkType = networkInfo.getType();
                networkSubType = networkInfo.getSubtype();
                Logger.info("sNetworkType: " + networkType + ", sNetworkSubType: " + networkSubType);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkMonitor.connected = NetworkUtils.isNetworkConnected(context);
        updateNetworkType(context);
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(isConnected(), getNetworkType(), getNetworkSubType());
        }
    }

    /**
     * Duplicates are detected with equals, so adding the same listener twice has no effect.
     */
    public static void addListener(NetworkChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
