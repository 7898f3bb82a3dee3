/*
 * Keeps two ordered failover lists, scheduler hosts and endpoint routes, and refreshes them from a
 * dispatch service. init loads cached or default hosts and any cached endpoints from shared
 * preferences, then calls fetchDispatch, which tries each unused host and then each last-resort
 * host until a response loads. A response selects which lists to replace by its connectiontype,
 * and a list that loads without error is written back to the cache. Callers report failures
 * through promoteHost and promoteEndpoint, which move the failed item to the end. Once nothing is
 * left enabled, they trigger a new fetch. The head of the host list is pushed to NetworkClient as
 * its base URL whenever the list changes.
 */
package com.obvalia.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalia.utils.AppContext;
import com.obvalia.utils.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainManager {
    public static final String[] productionHosts = {
            "service-one.example",
            "service-two.example"
    };

    /**
     * Filled once by the static block below, index for index from ipCodes; init appends these to
     * the last-resort list when addIpHosts is set, and isIpHost compares against them.
     */
    public static final String[] ipHosts = new String[3];
    public static final int[] ipCodes = {2016885655, 795017459, 791974686};

    //预发环境域名
    public static final String[] testHosts = {
            "test-one.service-one.example",
            "test-two.service-two.example"
    };

    /**
     * Scheduler hosts in priority order: index 0 is the current host and the client's base URL,
     * and demoted hosts move to the end. It is changed only inside synchronized methods.
     */
    private static volatile List<DomainEntry> hostEntries = new ArrayList<>();
    /**
     * Routes in priority order, built from a dispatch response or the cached copy; index 0 is what
     * getCurrentEndpoint returns, and disabled routes move to the end.
     */
    private static volatile List<Route> endpointEntries = new ArrayList<>();

    /**
     * Default scheduler hosts from init. They are used when nothing is cached, and
     * loadSchedulerHosts appends any that are missing to every list it loads.
     */
    public static String[] fallbackHosts = null;
    public static String pathPrefix = "/klian";
    public static Context appContext = null;
    /**
     * Last-resort hosts for fetchDispatch, tried only after every scheduler host entry is in use;
     * built from init's fallbackArray plus ipHosts on request.
     */
    private static List<DomainEntry> fallbackEntries = new ArrayList<>();

    static {
        // Runs once at class load, so ipHosts is complete before any method reads it.
        for (int i = 0, code; i < ipCodes.length; ++i) {
            code = ipCodes[i];
            ipHosts[i] = intToIp(code);
        }
    }

    /**
     * Returns an empty string until a host list has been loaded.
     */
    public static synchronized String getCurrentHost() {
        String host = "";
        if((hostEntries != null) && !hostEntries.isEmpty()) {
            host = hostEntries.get(0).getHost();
        }
        return host;
    }

    /**
     * Writes the int as four dotted decimal bytes, most significant first: the shift goes 24, 16,
     * 8, 0 and each byte is masked with 255, so negative ints also give parts from 0 to 255. For
     * example 167772161 (10 × 2^24 + 1) gives the parts 10, 0, 0 and 1.
     */
    public static String intToIp(int i) {
        StringBuilder ipSb = new StringBuilder();
        // The start condition yields shift 0 for j 0 only when i is 0, where the byte is 0 either
        // way; each later step recomputes the shift as (3 - j) * 8.
        for (int j = 0, positionZero = ((0 == j) && (0 == i)) ? 0 : ((3 - j) * 8); j < 4; ++j, positionZero = (3 - j) * 8) {
            if (0 != j) {
                ipSb.append('.');
            }
            int ipPart = (i >> positionZero) & 255;
            ipSb.append(ipPart);
        }
        return ipSb.toString();
    }

    /**
     * With no routes yet, this starts a dispatch fetch and returns null at once; a caller gets a
     * route only on a later call, after a response has loaded one.
     */
    public static synchronized Route getCurrentEndpoint() {
        if (endpointEntries.isEmpty()) {
            fetchDispatch();
            return null;
        }

        return endpointEntries.get(0);
    }

    /**
     * Must run before the other methods, since they read appContext. Each call appends to
     * fallbackEntries without clearing it, then loads cached or default hosts and cached
     * endpoints, and finally fetches fresh lists.
     */
    public static void init(final Context context, final String[] hosts, String[] fallbackArray, final boolean addIpHosts) {
        appContext = context;
        fallbackHosts = hosts;

        for (String host : fallbackArray) {
            DomainEntry entry = new DomainEntry();
            entry.setHost(host);
            fallbackEntries.add(entry);
        }

        // add ip hosts
        if (addIpHosts) {
            for (String host : ipHosts) {
                DomainEntry entry = new DomainEntry();
                entry.setHost(host);
                fallbackEntries.add(entry);
            }
        }

        // Both lists are cached in the common preferences as JSON array text under scheduler and
        // endpoints; an empty string counts as nothing stored, which is what clearCache writes.
        SharedPreferences preferences = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
        String schedulerHostsStore = preferences.getString("scheduler", "");
        try {
            if (!TextUtils.isEmpty(schedulerHostsStore)) {
                JSONArray schedulerHosts = new JSONArray(schedulerHostsStore);
                loadSchedulerHosts(schedulerHosts);
            } else {
                // With nothing cached, the list is built from the default hosts, so the client
                // still gets a base URL.
                JSONArray schedulerHosts = new JSONArray();
                for (String host : fallbackHosts) {
                    schedulerHosts.put(host);
                }
                loadSchedulerHosts(schedulerHosts);
            }

            String endpointStore = preferences.getString("endpoints", "");
            if (!TextUtils.isEmpty(endpointStore)) {
                JSONArray endpointArray = new JSONArray(endpointStore);
                loadEndpoints(endpointArray);
            }
        } catch (JSONException e) {
            // A malformed cached array is only logged; lists keep whatever loaded before the
            // failure, and the fetch below still runs.
            e.printStackTrace();
        }

        // Fresh lists are always requested, even when cached ones were loaded.
        fetchDispatch();
    }

    /**
     * Exact string comparison against the converted ipHosts; null or empty input gives false.
     */
    public static boolean isIpHost(String currentHost) {
        if (!TextUtils.isEmpty(currentHost)) {
            for (String iphost : ipHosts) {
                if (TextUtils.equals(iphost, currentHost)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empties both cached arrays with synchronous commits, so the next init starts from the
     * default hosts and no endpoints. The lists in memory are left as they are.
     */
    public static void clearCache() {
        SharedPreferences preferences = AppContext.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);
        preferences.edit().putString("scheduler", "").commit();
        preferences.edit().putString("endpoints", "").commit();
    }

    /**
     * Moves the entry whose host matches baseUrl to the end and marks it unavailable, so the next
     * host becomes current. Does nothing while offline, so losing the connection does not demote
     * hosts. Example: hosts A, B, C and a failure on B give A, C, B, with the base URL still on A.
     */
    public static synchronized void promoteHost(String baseUrl) {
        if (hostEntries == null || hostEntries.isEmpty() || !NetworkUtils.isNetworkConnected(appContext)) {
            return;
        }

        Uri uri = Uri.parse(baseUrl);
        if (uri == null) {
            return;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }

        int targetPos = -1;
        DomainEntry entry;
        for (int i = 0, size = hostEntries.size(); i < size; ++i) {
            entry = hostEntries.get(i);
            if (entry.getHost().equals(host)) {
                targetPos = i;
                break;
            }
        }

        if (targetPos >= 0) {
            entry = hostEntries.remove(targetPos);
            hostEntries.add(entry);
            entry.setAvailable(false);

            // Once every host has been marked unavailable, a new list is requested.
            if (!hasEnabledHost()) {
                fetchDispatch();
            }
        }

        // Runs even when no entry matched, resetting the client to the head host.
        NetworkClient.getInstance().setBaseUrl(buildUrl(hostEntries.get(0).getHost(), ""));
    }

    /**
     * Disables the given route and moves it to the end, then requests new lists once no route is
     * enabled. The match uses the list's contains check; a route not found changes nothing, but
     * the enabled check and fetch still run.
     */
    public static synchronized void promoteEndpoint(Route route) {
        if (endpointEntries.isEmpty() || !NetworkUtils.isNetworkConnected(appContext)) {
            return;
        }

        if (route == null) {
            return;
        }

        if (endpointEntries.contains(route)) {
            route.setEnabled(false);
            endpointEntries.remove(route);
            endpointEntries.add(route);
        }

        if (!hasEnabledEndpoint()) {
            fetchDispatch();
        }
    }

    private static synchronized boolean hasEnabledEndpoint() {
        for (Route route : endpointEntries) {
            if (route.getEnabled()) {
                return true;
            }
        }
        return false;
    }

    private static synchronized boolean hasEnabledHost() {
        for (DomainEntry entry : hostEntries) {
            if (entry.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one dispatch request to the first host entry not yet in use, or else to the first
     * unused last-resort entry, and marks that entry in use. When a response does not load fully,
     * the callback calls this again, moving on to the next unused entry. Nothing in this class
     * clears inUse; host entries are renewed only when loadSchedulerHosts rebuilds the list.
     */
    public static synchronized void fetchDispatch() {
        String url = null;
        for (DomainEntry entry : hostEntries) {
            if (entry.isInUse()) {
                continue;
            }
            url = DomainManager.buildUrl(entry.getHost(), "/base/dispatch/domain/get");
            entry.setInUse(true);
            break;
        }

        if (TextUtils.isEmpty(url)) {
            for (DomainEntry entry : fallbackEntries) {
                if (entry.isInUse()) {
                    continue;
                }
                url = DomainManager.buildUrl(entry.getHost(), "/base/dispatch/domain/get");
                entry.setInUse(true);
                break;
            }
        }

        // With no unused entry left, nothing is sent and the retry chain stops.
        if (!TextUtils.isEmpty(url)) {
            NetworkClient client = NetworkClient.getInstance(appContext);
            JsonHttpTask task = new JsonHttpTask(url, client, null, new HttpTask.TaskCallback() {
                @Override
                public void onTaskFinished(HttpTask task1) {
                    if (!handleDispatchResponse(task1)) {
                        fetchDispatch();
                    }
                }
            });

            // A rejected start is only logged; the entry stays marked in use and no retry follows.
            try {
                task.start();
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares only the host of the parsed URL, ignoring case; null arguments or a URL without a
     * host give false.
     */
    public static boolean isHostMatch(String urlString, String host) {
        if (urlString == null || host == null) {
            return false;
        }

        Uri uri = Uri.parse(urlString);
        if (uri == null) {
            return false;
        }

        String host2 = uri.getHost();
        return !TextUtils.isEmpty(host2) && host2.equalsIgnoreCase(host);
    }

    /**
     * True when the URL's host matches any scheduler host, demoted ones included.
     */
    public static synchronized boolean isKnownHost(String urlString) {
        if (hostEntries == null || hostEntries.isEmpty()) {
            return false;
        }

        for (DomainEntry entry : hostEntries) {
            if (isHostMatch(urlString, entry.getHost())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the host list with the non-empty names in the array, keeping the old list if there
     * are none, then appends each missing default host and points the client at the head host.
     * Returns false only when the loop throws; an empty array changes nothing but the base URL.
     */
    private static synchronized boolean loadSchedulerHosts(JSONArray schedulerHosts) {
        boolean isAllLoaded = true;
        if (schedulerHosts.length() > 0) {
            List<DomainEntry> entries = new ArrayList<>();
            try {
                String host;
                DomainEntry entry;
                for (int i = 0; i < schedulerHosts.length(); i++) {
                    host = schedulerHosts.getString(i);
                    if (!TextUtils.isEmpty(host)) {
                        DomainEntry entry1 = new DomainEntry();
                        entry1.setHost(host);
                        entries.add(entry1);
                    }
                }

                if (!entries.isEmpty()) {
                    hostEntries.clear();
                    hostEntries.addAll(entries);
                }

                // listHostNames is rebuilt for each default host, so a default added here counts
                // in the next check.
                for (String fallbackHost : fallbackHosts) {
                    if (!listHostNames().contains(fallbackHost)) {
                        entry = new DomainEntry();
                        entry.setHost(fallbackHost);
                        hostEntries.add(entry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                isAllLoaded = false;
            }
        }

        if (!hostEntries.isEmpty()) {
            NetworkClient.getInstance().setBaseUrl(buildUrl(hostEntries.get(0).getHost(), ""));
        }

        return isAllLoaded;
    }

    /**
     * Not synchronized itself; its only caller, loadSchedulerHosts, already holds the class lock.
     */
    private static List<String> listHostNames() {
        List<String> list = new ArrayList<>();
        for (DomainEntry entry : hostEntries) {
            list.add(entry.getHost());
        }
        return list;
    }

    /**
     * Reads data.ent from a successful response and applies the lists named by connectiontype: 0
     * both, 1 domains only, 2 endpoints only. Any other type counts as done with nothing applied.
     * A false result makes the dispatch callback retry on another host.
     */
    private static synchronized boolean handleDispatchResponse(HttpTask task) {
        boolean isAllLoaded = false;
        if (task.response.success) {
            try {
                JSONObject data = task.response.data;
                if (data == null) {
                    return false;
                }

                JSONObject ent = data.optJSONObject("ent");
                if (ent == null) {
                    return false;
                }

                // A missing connectiontype reads as 0 through optInt, so both arrays are then
                // required.
                int connectionType = ent.optInt("connectiontype");
                if (connectionType == 0) {
                    boolean domainLoaded = applyDomains(ent);
                    boolean endpointLoaded = applyEndpoints(ent);
                    isAllLoaded = domainLoaded && endpointLoaded;
                } else if (connectionType == 1) {
                    isAllLoaded = applyDomains(ent);
                } else if (connectionType == 2) {
                    isAllLoaded = applyEndpoints(ent);
                } else {
                    isAllLoaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isAllLoaded;
    }

    /**
     * Returns true whenever domains holds an array, which stops the dispatch retry even if loading
     * it failed; the array is cached only when it loaded without error.
     */
    private static synchronized boolean applyDomains(JSONObject ent) {
        try {
            JSONArray domains = ent.getJSONArray("domains");
            boolean isAllLoaded = loadSchedulerHosts(domains);
            if (isAllLoaded) {
                SharedPreferences preferences = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
                preferences.edit().putString("scheduler", domains.toString()).apply();
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses each non-empty string into a Route and replaces the list only when at least one was
     * built; an empty array keeps the current routes and counts as loaded. Any exception,
     * including one from the Route constructor, leaves the list unchanged and returns false.
     */
    private static synchronized boolean loadEndpoints(JSONArray endpoints) {
        boolean hasLoaded = true;
        if (endpoints.length() > 0) {
            try {
                List<Route> routePool = new ArrayList<>();
                
                for (int i = 0, length = endpoints.length(); i < length; i++) {
                    String pair = endpoints.getString(i);
                    if (!TextUtils.isEmpty(pair)) {
                        Route route = new Route(pair);
                        routePool.add(route);
                    }
                }

                if (!routePool.isEmpty()) {
                    endpointEntries.clear();
                    endpointEntries.addAll(routePool);
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasLoaded = false;
            }
        }
        return hasLoaded;
    }

    /**
     * Same contract as applyDomains, for the endpoints key and the cached endpoints value.
     */
    private static synchronized boolean applyEndpoints(JSONObject ent) {
        try {
            JSONArray endpoints = ent.getJSONArray("endpoints");
            boolean isAllLoaded = loadEndpoints(endpoints);

            if (isAllLoaded) {
                SharedPreferences preferences = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
                preferences.edit().putString("endpoints", endpoints.toString()).apply();
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Joins the https scheme, host, pathPrefix and path with no separator added, so a path must
     * start with a slash or be empty; an empty path gives the base URL used for NetworkClient.
     */
    private static String buildUrl(String host, String uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(host);
        builder.append(pathPrefix);
        builder.append(uri);
        return builder.toString();
    }
}
