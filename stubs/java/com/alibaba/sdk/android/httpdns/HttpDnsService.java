// Stand-in for the Aliyun HTTPDNS Android SDK; this is not the vendor's code.
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves host names with the system resolver (InetAddress.getAllByName) on a background
 * thread and keeps the answers in a small cache. getIpsByHostAsync never blocks: it answers from
 * the cache and, on a miss or an expired entry, starts a background resolve and returns an empty
 * array (or the expired IPs when setExpiredIPEnabled(true)).
 */
public class HttpDnsService {
    private static final long TTL_MILLIS = 60_000L;
    private static final int MAX_ENTRIES = 64;
    private static final String[] NO_IPS = new String[0];

    private final Map<String, Entry> cache = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "httpdns-resolver");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean expiredIPEnabled;
    private volatile DegradationFilter degradationFilter;

    HttpDnsService() {
    }

    public void setExpiredIPEnabled(boolean enabled) {
        this.expiredIPEnabled = enabled;
    }

    public void setDegradationFilter(DegradationFilter filter) {
        this.degradationFilter = filter;
    }

    /** Starts a background resolve of each host so that later lookups hit the cache. */
    public void setPreResolveHosts(ArrayList<String> hosts) {
        if (hosts == null) {
            return;
        }
        for (String host : hosts) {
            if (host != null && !host.isEmpty()) {
                resolveInBackground(host);
            }
        }
    }

    /**
     * Returns the cached IPs of the host without blocking; an empty array when the degradation
     * filter says to degrade, or when nothing usable is cached yet.
     */
    public String[] getIpsByHostAsync(String host) {
        if (host == null || host.isEmpty()) {
            return NO_IPS;
        }
        DegradationFilter filter = degradationFilter;
        if (filter != null && filter.shouldDegradeHttpDNS(host)) {
            return NO_IPS;
        }
        Entry entry;
        synchronized (cache) {
            entry = cache.get(host);
        }
        if (entry == null) {
            resolveInBackground(host);
            return NO_IPS;
        }
        if (System.currentTimeMillis() >= entry.expiresAt) {
            resolveInBackground(host);
            if (!expiredIPEnabled) {
                return NO_IPS;
            }
        }
        return entry.ips.clone();
    }

    private void resolveInBackground(final String host) {
        if (!pending.add(host)) {
            return;
        }
        executor.execute(() -> {
            try {
                resolveNow(host);
            } finally {
                pending.remove(host);
            }
        });
    }

    private void resolveNow(String host) {
        try {
            // With the host setting on (the HTTP proxy that the app-server stand-in sets), every
            // name resolves to the proxy's loopback address and nothing is looked up.
            String proxy = System.getProperty("http.proxyHost");
            InetAddress[] addresses = InetAddress.getAllByName(proxy != null ? proxy : host);
            String[] ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            if (ips.length > 0) {
                Entry entry = new Entry(ips, System.currentTimeMillis() + TTL_MILLIS);
                synchronized (cache) {
                    cache.put(host, entry);
                }
            }
        } catch (UnknownHostException | SecurityException e) {
            // Leave whatever is cached; the caller falls back to system DNS on an empty answer.
        }
    }

    private static final class Entry {
        final String[] ips;
        final long expiresAt;

        Entry(String[] ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
        }
    }
}
