/*
 * Chooses replacement hosts for a request URL from server-supplied groups of interchangeable
 * domains, and remembers which hosts recently failed. init stores the application context,
 * subscribes to network changes and fetches the groups. Callers then take one RetryableUrl per
 * request and loop on canRetry and nextUrl, reporting each attempt through onSuccess or onFailure.
 * These reports update the shared unavailableHosts map, which pickAvailableHost reads so that any
 * request prefers unmarked hosts, or else the host that failed longest ago.
 */
package com.obvalia.network;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class HostSwitcher {
    private static String TAG = "HostSwitcher";
    /**
     * Eager singleton; it has no context and no domain groups until init runs.
     */
    private static HostSwitcher INSTANCE = new HostSwitcher();
    private Context context;
    /**
     * One DomainList per item of the last successful fetch; the copy-on-write list lets request
     * threads iterate while a fetch clears and refills it.
     */
    private CopyOnWriteArrayList<DomainList> domainLists = new CopyOnWriteArrayList<DomainList>();
    /**
     * Keyed by host name. An entry means the host's last reported attempt failed and records when;
     * a later success removes it.
     */
    private HashMap<String, HostInfo> unavailableHosts = new HashMap<String, HostInfo>();
    /**
     * Upper bound on attempts per URL, further capped by the size of the host's domain group in
     * canRetry.
     */
    private int maxRetryCount = 3;

    private HostSwitcher() {
    }

    public static HostSwitcher getInstance() {
        return INSTANCE;
    }

    public RetryableUrl getSwitchableUrl(String originalUrl) {
        return new HostSwitchUrl(this, originalUrl);
    }

    /**
     * Used as a loop: ask canRetry, take nextUrl, try that URL, then report onSuccess or onFailure
     * with the URL actually used.
     */
    public interface RetryableUrl {
        boolean canRetry();

        String nextUrl();

        void onSuccess(String url);

        void onFailure(String url, Throwable e);
    }

    /**
     * Until this runs, isRetryableError has no context and rejects every error. Only the
     * application context is kept.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        registerNetworkListener();
    }

    private static class HostSwitchUrl implements RetryableUrl {
        private String originalUrl;
        private String host;
        private int retryCount = 0;
        private HostSwitcher owner;
        private boolean retryDisabled = false;

        /**
         * A null or empty URL leaves host empty, so no group matches: the first nextUrl returns
         * the empty string and later canRetry calls return false.
         */
        public HostSwitchUrl(HostSwitcher owner, String url) {
            this.originalUrl = url;
            this.owner = owner;
            if (url == null || url.length() == 0) {
                this.originalUrl = "";
                host = "";
            } else {
                // getHost can be null for a URL with no authority; findDomainList treats that as
                // having no group.
                Uri u = Uri.parse(url);
                host = u.getHost();
            }
        }

        @Override
        public String nextUrl() {
            if (canRetry()) {
                // Counts URLs handed out, including the first.
                retryCount++;

                DomainList domains = owner.findDomainList(host);
                if (domains == null || domains.domains.size() == 0) {
                    // With no group, each attempt reuses the original URL unchanged.
                    return originalUrl;
                }

                // Even on the first attempt the host is replaced by the preferred member of its
                // group, which can differ from the original host when that host is marked failed
                // or is listed after an unmarked one.
                String hostName = owner.pickAvailableHost(domains.domains);
                return originalUrl.replaceFirst(host, hostName);
            }

            return null;
        }

        @Override
        public boolean canRetry() {
            // The first attempt is always allowed, before any group or error checks.
            if (retryCount == 0) {
                return true;
            }

            // Set by onFailure after a non-network error, which ends retries for this URL.
            if (retryDisabled) {
                return false;
            }

            DomainList domains = owner.findDomainList(host);
            if (domains == null || domains.domains.size() == 0) {
                return false;
            }

            // Example: a cap of 3 with a two-domain group gives 2. After two URLs have been handed
            // out, retryCount is 2 and 2 + 1 > 2 stops retrying. With five domains the cap stays
            // 3.
            int maxRetryCount = Math.min(owner.maxRetryCount, domains.domains.size());
            if (retryCount + 1 > maxRetryCount) {
                return false;
            }

            // Refuses a retry when the group yields no usable host name.
            String hostName = owner.pickAvailableHost(domains.domains);
            if (hostName == null || hostName.length() == 0) {
                return false;
            }

            return true;
        }

        @Override
        public void onSuccess(String url) {
            if (url == null) {
                return;
            }

            Uri u = Uri.parse(url);
            if (u == null) {
                return;
            }

            String hostName = u.getHost();
            // Clearing the mark lets any request pick this host first again.
            owner.updateHostStatus(hostName, true);
        }

        @Override
        public void onFailure(String url, Throwable e) {
            // A non-network error ends retries for this URL and leaves the host's status
            // unchanged, so the host is not blamed for it.
            if (!isRetryableError(e)) {
                retryDisabled = true;
                return;
            }

            if (url == null) {
                return;
            }

            Uri u = Uri.parse(url);
            if (u == null) {
                return;
            }

            String hostName = u.getHost();
            // Marks the host as failed now, so pickAvailableHost prefers the other hosts in its
            // group.
            owner.updateHostStatus(hostName, false);
        }

        /**
         * True only when a context is set, some network is connected or connecting, and the error
         * matches a listed type. The listed socket, SSL, timeout and unknown-host exceptions are
         * all IOException subclasses, so in effect any IOException or InterruptedException
         * qualifies. With no network, every error is final.
         */
        private boolean isRetryableError(Throwable e) {
            boolean is_retryable = false;
            Context context = owner.context;
            if (context != null) {
                boolean networkAvailable = NetworkUtils.isNetworkConnected(context)
                        || NetworkUtils.isAnyNetworkConnecting(context);
                if (networkAvailable) {
                    if (e instanceof SocketTimeoutException) {
                        is_retryable = true;
                    } else if (e instanceof ConnectTimeoutException) {
                        is_retryable = true;
                    } else if (e instanceof SocketException) {
                        is_retryable = true;
                    } else if (e instanceof InterruptedException) {
                        is_retryable = true;
                    } else if (e instanceof SSLHandshakeException) {
                        is_retryable = true;
                    } else if (e instanceof SSLException) {
                        is_retryable = true;
                    } else if (e instanceof UnknownHostException) {
                        is_retryable = true;
                    } else if (e instanceof IOException) {
                        is_retryable = true;
                    }
                }
            }

            return is_retryable;
        }
    }

    /**
     * One group of interchangeable host names; a host belongs to the first group in domainLists
     * that contains it.
     */
    private static class DomainList {
        private ArrayList<String> domains = new ArrayList<String>();

        /**
         * Replaces the contents with the non-empty strings of the "domainlist" array. A missing or
         * empty array leaves the group empty, which callers treat as having no alternates.
         */
        void parseDomains(JSONObject obj) {
            JSONArray items = obj.optJSONArray("domainlist");
            domains.clear();
            if (items == null || items.length() == 0) {
                return;
            }
            int count = items.length();
            for (int i = 0; i < count; i++) {
                String host = items.optString(i);
                if (host != null && host.length() > 0) {
                    domains.add(host);
                }
            }
        }

        public boolean containsDomain(String domain) {
            return domains.contains(domain);
        }
    }

    ;

    /**
     * Holds a host's latest failure; unavailableTime is wall-clock milliseconds, used to find the
     * host that failed longest ago.
     */
    private static class HostInfo {
        String host;
        long unavailableTime;

        @Override
        public String toString() {
            return "HostInfo -> host: " + host + " unavailableTime: " + unavailableTime;
        }
    }

    /**
     * Null or empty names are ignored. A success removes the entry; a failure overwrites it with
     * the current time, so only the latest failure counts.
     */
    void updateHostStatus(String hostName, boolean is_success) {
        if (hostName == null || hostName.length() == 0) {
            return;
        }

        if (is_success) {
            unavailableHosts.remove(hostName);
        } else {
            HostInfo info = new HostInfo();
            info.host = hostName;
            info.unavailableTime = System.currentTimeMillis();
            unavailableHosts.put(hostName, info);
        }
    }

    /**
     * Linear scan by exact host name; the first matching group wins.
     */
    DomainList findDomainList(String newHost) {
        if (newHost == null || newHost.length() == 0) {
            return null;
        }

        for (DomainList domains : domainLists) {
            if (domains != null && domains.containsDomain(newHost)) {
                return domains;
            }
        }

        return null;
    }

    /**
     * Returns the first listed host with no failure mark, or, if all are marked, the one whose
     * failure is oldest. Example: for [a, b] with a failed at 200 and b at 100, it returns b; if a
     * were unmarked it would be returned without looking at b. Returns null only for an empty list
     * or one holding only empty names.
     */
    String pickAvailableHost(ArrayList<String> domains) {
        if (domains == null || domains.size() == 0) {
            return null;
        }
        int count = domains.size();
        long earlisetTime = 0;
        String earlisetUnavailableHost = null;
        for (int i = 0; i < count; i++) {
            String host = domains.get(i);
            if (host == null || host.length() == 0) {
                continue;
            }
            if (!unavailableHosts.containsKey(host)) {
                return host;
            }

            HostInfo info = unavailableHosts.get(host);
            // The null check takes the first marked host as the starting candidate; since
            // earlisetTime starts at 0, the time comparison alone would never pick one.
            if (earlisetUnavailableHost == null || earlisetTime > info.unavailableTime) {
                earlisetUnavailableHost = host;
                earlisetTime = info.unavailableTime;
            }
        }
        return earlisetUnavailableHost;
    }

    private void registerNetworkListener() {
        NetworkMonitor.addListener(new NetworkMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(boolean isConnected, int networkType, int networkSubType) {
                // Refetches on reconnect only while no groups are loaded. A first fetch that left
                // no groups is retried when the network returns, but a loaded set is not
                // refreshed.
                if (isConnected && domainLists != null && domainLists.size() == 0) {
                    fetchDomainList();
                }
            }
        });

        // Also fetches at once, without waiting for a network change.
        fetchDomainList();
    }

    private void fetchDomainList() {
        // /appconfig/resource/reserve/domain/list
        JSONObject postData = new JSONObject();
        // The call is asynchronous; the old groups stay in place until a result arrives.
        NetworkClient.getInstance().postJsonAsync("/appconfig/resource/reserve/domain/list", postData, new NetworkClient.HttpRequest.ResultCallback() {
            @Override
            public void onResult(NetworkClient.HttpResult result) {
                // A failed result, or one without an "ent" object, keeps the old groups. Once
                // "ent" is present the groups are cleared first, so a response with no items
                // leaves none.
                if (result.success && result.data != null) {
                    JSONObject obj = result.data.optJSONObject("ent");
                    if (obj != null) {
                        domainLists.clear();
                        JSONArray items = obj.optJSONArray("items");
                        int count = items == null ? 0 : items.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = items.optJSONObject(i);
                            // Entries that are not objects are skipped; every object becomes a
                            // group, even one whose domain list parses empty.
                            if (jsonObject != null) {
                                DomainList domainList = new DomainList();
                                domainList.parseDomains(jsonObject);
                                domainLists.add(domainList);
                            }
                        }
                    }
                }
            }
        });
    }
}
