/*
 * Builds a HostnameVerifier that uses the platform default check. For an IP-address host, it
 * instead accepts the session when the certificate is valid for any one of
 * DomainManager.productionHosts.
 */
package com.obvalia.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SecureHostnameVerifier {
    public static HostnameVerifier createVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (DomainManager.isIpHost(hostname)) {
                    // An IP host serves the service certificate, so it is checked against those names.
                    for (String host : DomainManager.productionHosts) {
                        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                            return true;
                        }
                    }
                    return false;
                }
                
                // Named hosts get the default check unchanged.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }
}
