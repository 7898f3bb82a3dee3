/*
 * Holds one server endpoint parsed from a JSON string: the heartbeat interval, host, port and
 * connection mode, kept next to the raw text, plus a mutable enabled flag that starts true. The
 * constructor throws JSONException when a required key is missing or the text is not JSON.
 */
package com.obvalia.utils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Route {
    public long heartbeatInterval;
    public String hostIp;
    public int hostPort;
    public String originData;
    public String connectMode;
    private boolean enabled = true;

    public Route(String data) throws JSONException {
        this.originData = data;
        JSONObject json = new JSONObject(data);
        // "heart" is read as a string of seconds and turned into milliseconds, so "30" becomes
        // 30000; a non-numeric value throws NumberFormatException instead of JSONException.
        heartbeatInterval = TimeUnit.SECONDS.toMillis(Integer.parseInt(json.getString("heart")));
        hostIp = json.getString("ip");
        hostPort = Integer.parseInt(json.getString("port"));
        // optString yields an empty string when "connect" is absent.
        connectMode = json.optString("connect");
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public String toString() {
        return "Route{" +
                "mHeartbeatInterval=" + heartbeatInterval +
                ", mHostIp='" + hostIp + '\'' +
                ", mHostPort=" + hostPort +
                ", mOriginData='" + originData + '\'' +
                ", mConnect='" + connectMode + '\'' +
                '}';
    }

    public boolean hasConnectMode() {
        // True for every mode except exactly "bare", including the empty default.
        return !"bare".equals(connectMode);
    }
}
