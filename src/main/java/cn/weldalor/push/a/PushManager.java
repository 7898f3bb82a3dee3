package cn.weldalor.push.a;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.weldalor.push.PushThread;

/**
 * The push client: its settings and the one push connection. init stores the settings; start
 * creates, starts and activates the connection once (later calls only reactivate it); its
 * heartbeat tick reaches checkHeartbeat.
 */
public class PushManager {
    public static Context application;
    /** The package name: prefixes the actions and the install id file, and is the route's app. */
    public static String appId;
    /** The route URL, asked for a route when dispatch has none. */
    public static String appKey;
    public static String appVersion;
    public static String installUrl;
    public static boolean enabled;

    private static PushThread thread;
    private static long lastUniqueTime;

    public static void init(Application app, String packageName, String versionName, String routeUrl, String installUrl) {
        application = app;
        appId = packageName;
        appVersion = versionName;
        appKey = routeUrl;
        PushManager.installUrl = installUrl;
    }

    public static synchronized void start() {
        if (!enabled) {
            return;
        }
        if (thread == null) {
            thread = new PushThread(application);
            LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    thread.checkHeartbeat(false);
                }
            }, new IntentFilter("cn.xc_common.push.heartbeat"));
            thread.start();
            thread.activate();
        } else if (!thread.isActive()) {
            thread.activate();
        }
    }

    public static String getClientIdAction() {
        return appId + ".push.CLIENT_ID";
    }

    public static String getPushAction() {
        return appId + ".push.PUSH";
    }

    public static String getBrokenAction() {
        return appId + ".push.BROKEN";
    }

    public static String getHeartbeatAction() {
        return appId + ".push.HEARTBEAT";
    }

    /** A time in milliseconds later than every one given before, so each broadcast has its own id. */
    public static synchronized long nextUniqueTime() {
        lastUniqueTime = Math.max(lastUniqueTime + 1, System.currentTimeMillis());
        return lastUniqueTime;
    }
}
