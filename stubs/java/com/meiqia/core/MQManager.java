// Stand-in for the Meiqia customer-service SDK (not served by any registry); not the vendor's code.
package com.meiqia.core;

import android.content.Context;

/**
 * The customer-service client of one app. There is no service behind this stand-in: it keeps the
 * client id it is given and whether the service is open, and sends nothing.
 */
public final class MQManager {
    private static MQManager instance;

    private String clientId;
    private boolean serviceOpen;

    private MQManager() {
    }

    public static synchronized MQManager getInstance(Context context) {
        if (instance == null) {
            instance = new MQManager();
        }
        return instance;
    }

    public void openService() {
        serviceOpen = true;
    }

    public void closeService() {
        serviceOpen = false;
    }

    public void setCurrentClient(String customizedId, Object callback) {
        clientId = customizedId;
    }

    public void setClientOffline() {
        clientId = null;
    }

    public String getCurrentClientId() {
        return clientId;
    }

    public boolean isServiceOpen() {
        return serviceOpen;
    }
}
