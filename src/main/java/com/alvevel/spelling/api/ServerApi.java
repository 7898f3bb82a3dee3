/*
 * Builds request URLs for the spelling backend and sends JSON POST requests through the shared
 * NetworkClient singleton. The static env field drives every host choice, and DomainManager's
 * current host is preferred when it is non-empty. init should run before any request, because it
 * registers the params interceptor and seeds DomainManager with host lists picked by env at that
 * moment. send starts each task at once and turns an executor rejection into a reported event
 * instead of an exception.
 */
package com.alvevel.spelling.api;

import android.content.Context;
import android.text.TextUtils;

import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.network.DomainManager;
import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.AppContext;

import java.lang.reflect.Method;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class ServerApi {
    /**
     * A value of 1 means online and 2 means test; any other value takes the non-test branches, for
     * example production fallback hosts and the API default host.
     */
    public static int env = 1;
    private static String defaultHost = null;
    private static String customHost = null;

    public static String getWebToken() {
        return WebBridge2.getAppVersion();
    }

    /**
     * The interceptor hands each JSON root it is given to onConfigResponse. DomainManager.init
     * reads env only here, so setEnv must be called first for a test setup to change the seeded
     * hosts.
     */
    public static void init(Context context) {
        NetworkClient.getInstance(context).setParamsInterceptor(new NetworkClient.ParamsInterceptor() {
            @Override
            public void apply(JSONObject root) {
                ServerApi.onConfigResponse(root);
            }
        });
        DomainManager.init(AppController.instance().getApplication(), getDefaultHosts(), getFallbackHosts(), isOnline());
    }

    public static void onConfigResponse(JSONObject root) {
        WebBridge2.fillDeviceInfo(root, false);
    }

    public static String buildUrl(String path) {
        return buildDefaultUrl(path);
    }

    public static String buildUrlWithHost(String path) {
        return "https://" + resolveHost() + "/klian" + path;
    }

    /**
     * No "/klian" prefix is added here, unlike the other builders.
     */
    public static String buildAppUrl(String path) {
        return "https://" + AppServices.getOnlineConfig().getWebviewDomain() + path;
    }

    /**
     * In env 1 the fixed host wins and DomainManager is ignored. In every other env the order is
     * DomainManager's host, then a non-empty customHost, then the test host.
     */
    private static String resolveHost() {
        String host;
        if (env == 1) {
            host = "stats.host.example";
        } else {
            host = DomainManager.getCurrentHost();
            if (TextUtils.isEmpty(host)) {
                if (customHost != null && customHost.length() > 0) {
                    host = customHost;
                } else {
                    host = "test.host.example";
                }
            }
        }

        return host;
    }

    private static String buildDefaultUrl(String path) {
        return "https://" + resolveDefaultHost() + "/klian" + path;
    }

    private static String resolveDefaultHost() {

        String host = DomainManager.getCurrentHost();

        if (TextUtils.isEmpty(host)) {
            if (env == 2) {
                host = "test.host.example";
            } else if (null != customHost && customHost.length() > 0) {
                host = customHost;
            } else {
                host = "api.host.example";
            }
        }

        return host;
    }

    /**
     * The fallback tables come from DomainManager itself and use the same env 2 test as
     * getDefaultHosts.
     */
    private static String[] getFallbackHosts() {
        return env == 2 ? DomainManager.testHosts : DomainManager.productionHosts;
    }

    private static String[] getDefaultHosts() {
        // Env 2 gets the single test host; every other env gets the main API host followed by its
        // backup.
        return env == 2 ? new String[]{"test.host.example"} : new String[]{"api.host.example", "api-bak.host.example"};
    }

    public static boolean isOnline() {
        return env == 1;
    }

    public static void setEnv(int env) {
        ServerApi.env = env;
    }

    public static JsonHttpTask post(String url, JSONObject params, HttpTask.TaskCallback callback) {
        return send(false, url, params, callback);
    }

    public static JsonHttpTask postWithTag(Object tag, String url, JSONObject params, HttpTask.TaskCallback callback) {
        // The tag is set only after send has already started the task.
        JsonHttpTask task = send(false, url, params, callback);
        task.setTag(tag);
        return task;
    }

    private static JsonHttpTask send(boolean get, String url, JSONObject params, HttpTask.TaskCallback callback) {
        NetworkClient networkClient = NetworkClient.getInstance(AppContext.getContext());
        // The request always goes out through JsonHttpTask, whatever the get flag passed in.
        JsonHttpTask task = new JsonHttpTask(url, networkClient, params, callback);

        try {
            task.start();
        } catch (RejectedExecutionException e) {
            reportEvent(AppContext.getContext(), "RejectedExecutionException", url);
        }

        return task;
    }

    // Looks up the event reporter by reflection.
    public static void reportEvent(Context context, String eventTag, String label) {
        try {
            // The class and method are resolved at call time, and invoke gets a null receiver, so
            // the method must be static. Any Exception on the way is caught and printed, so a
            // missing reporter does not break the request that triggered it.
            Class<?> cls = Class.forName("com.obvalia.b.e");
            Method method = cls.getDeclaredMethod("reportEvent", Context.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, eventTag, label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
