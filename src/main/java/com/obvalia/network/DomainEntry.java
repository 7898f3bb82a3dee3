/*
 * Holds one host name with two flags that DomainManager keeps per host: available starts true and
 * is cleared when the host is demoted, and inUse marks that a dispatch request was already sent to
 * it.
 */
package com.obvalia.network;

public class DomainEntry {
    private String host;
    private boolean available = true;
    private boolean inUse;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
