/*
 * Registers itself with NetworkClient as the stats listener when constructed. It then turns DNS
 * results, failed requests and completed responses into JSON records passed to the inherited log
 * method. DNS results use code 1001, and all three request outcomes share code 1003. The request
 * callbacks also read NetworkClient.callStartTimes, a static map keyed by Call. Each one removes
 * the call's entry after reading it, so a start time is consumed by the first callback that sees
 * it. Any Exception raised while building a record is caught and written to the Android log under
 * "Logger", so it does not reach the network client.
 */
package com.obvalia.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvalia.network.NetworkClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLogger extends LogManager2 implements NetworkClient.NetworkListener {
    public NetworkLogger(Context context, int pid, LogConfig config, File dir, LogDispatcher dispatcher) {
        super(context, pid, config, dir, dispatcher);

        // Registration happens in the constructor, so callbacks can arrive as soon as this object
        // exists.
        NetworkClient.setStatsListener(this);
    }

    @Override
    public void onDnsResolved(String domain, List<InetAddress> addrs, int elapsed, String error, String protocol) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("domain", domain);
            // The "ip" array is written only when addresses exist, and null entries are skipped.
            // An empty or null list leaves the key out.
            if (addrs != null && addrs.size() > 0) {
                JSONArray ips = new JSONArray();
                for (int i = 0, n = addrs.size(); i < n; i++) {
                    InetAddress address = addrs.get(i);
                    if (address != null) {
                        ips.put(address.getHostAddress());
                    }
                }
                obj.put("ip", ips);
            }
            obj.put("elapsed", elapsed);
            obj.put("service", protocol);
            // "elapsed" and "service" are always written; "err" only for a non-empty error.
            if (error != null && error.length() > 0) {
                obj.put("err", error);
            }

            log(1001, obj.toString());
        } catch (Exception e) {
            Log.e("Logger", "logDnsInfo, exception:" + e.getMessage());
        }
    }

    @Override
    public void onRequestFailed(long current, Call call, Request request, Connection connection, int elapsed, IOException e) {
        try {
            String url = request.url().toString();

            int port = 0;
            InetAddress address = null;
            // With no connection or socket, for example when a request fails before connecting,
            // the record keeps port 0 and ip "unknown".
            if (connection != null && connection.socket() != null) {
                address = connection.socket().getInetAddress();
                port = connection.socket().getPort();
            }

            String ip = address == null ? "unknown" : address.getHostAddress();

            String len = request.header("Content-Length");
            // A missing or empty Content-Length gives -1. A non-numeric value throws
            // NumberFormatException, which the generic catch below logs, and the record is
            // dropped.
            int reqLen = (len == null || len.length() <= 0) ? -1 : Integer.parseInt(len);

            long waittime = -1;
            // The stored start time is read and then removed, so it is not kept after this
            // callback.
            if (NetworkClient.callStartTimes.containsKey(call)) {
                waittime = NetworkClient.callStartTimes.get(call);
                NetworkClient.callStartTimes.remove(call);
            }

            JSONObject obj = new JSONObject();
            obj.put("url", url);
            obj.put("ip", ip);
            obj.put("port", port);
            obj.put("requestsize", reqLen);
            obj.put("elapsed", elapsed);
            // A null exception message makes put remove the key, so "err" may be absent.
            obj.put("err", e.getMessage());
            // For failures, the wait is measured from call start to the current time passed in:
            // start 1000 and current 1450 give 450. The response callbacks measure to the send
            // time instead.
            if (waittime > 0) {
                obj.put("waittime", (current - waittime));
            }

            log(1003, obj.toString());
        } catch (JSONException je) {
            Log.e("Logger", "logConnectionError, JSONException:" + je.getMessage());
        } catch (Exception ee) {
            Log.e("Logger", "logConnectionError, exception:" + ee.getMessage());
        }
    }

    @Override
    public void onResponse2(Call call, Response response, int responseSize, String appError) {
        try {
            // A missing application error is reported as "unknown", so "apperr" is always present.
            String apperr = appError == null ? "unknown" : appError;
            String url = response.request().url().toString();

            String len1 = response.request().header("Content-Length");
            int reqLen = (len1 != null && len1.length() > 0) ? Integer.parseInt(len1) : -1;

            String len2 = response.header("Content-Length");
            int respLen = (len2 != null && len2.length() > 0) ? Integer.parseInt(len2) : -1;
            // A positive measured body size wins; otherwise the response header value is used, and
            // -1 if that is missing. For example, a header of 300 with responseSize 0 gives 300,
            // and responseSize 512 gives 512.
            respLen = responseSize > 0 ? responseSize : respLen;
            int code = response.code();

            long sentReqTime = response.sentRequestAtMillis();
            // Elapsed is receive time minus send time, cast to int: sent 1800 and received 2000
            // give 200.
            int elapsed = (int)(response.receivedResponseAtMillis() - sentReqTime);

            long waittime = -1;
            if (NetworkClient.callStartTimes.containsKey(call)) {
                waittime = NetworkClient.callStartTimes.get(call);
                NetworkClient.callStartTimes.remove(call);
            }

            JSONObject obj = new JSONObject();
            // The trace id header is optional and copied only when non-empty.
            String traceId = response.header("weldalor-trace-id");
            if (!TextUtils.isEmpty(traceId)) {
                obj.put("traceid", traceId);
            }

            obj.put("url", url);
            obj.put("requestsize", reqLen);
            obj.put("responsesize", respLen);
            obj.put("status", code);
            obj.put("elapsed", elapsed);
            obj.put("apperr", apperr);
            if (waittime > 0) {
                // The wait here runs from call start to the moment the request was sent: start
                // 1000 and sent 1300 give 300.
                obj.put("waittime", sentReqTime - waittime);
            }

            log(1003, obj.toString());
        } catch (JSONException je) {
            Log.e("Logger", "logAppError JSONException: " + je.getMessage());
        } catch (Exception e) {
            Log.e("Logger", "logAppError Exception: " + e.getMessage());
        }
    }

    @Override
    public void onConnectionResponse(Call call, Response response, Connection connection, int responseSize) {
        try {
            String url = response.request().url().toString();

            int port = 0;
            InetAddress address = null;
            if (connection != null && connection.socket() != null) {
                address = connection.socket().getInetAddress();
                port = connection.socket().getPort();
            }

            String ip = address == null ? "unknown" : address.getHostAddress();

            String len1 = response.request().header("Content-Length");
            int reqLen = (len1 != null && len1.length() > 0) ? Integer.parseInt(len1) : -1;

            String len2 = response.header("Content-Length");
            int respLen = (len2 != null && len2.length() > 0) ? Integer.parseInt(len2) : -1;
            respLen = responseSize > 0 ? responseSize : respLen;
            int code = response.code();

            long sentReqTime = response.sentRequestAtMillis();
            int elapsed = (int)(response.receivedResponseAtMillis() - sentReqTime);

            long waittime = -1;
            if (NetworkClient.callStartTimes.containsKey(call)) {
                waittime = NetworkClient.callStartTimes.get(call);
                NetworkClient.callStartTimes.remove(call);
            }

            JSONObject obj = new JSONObject();
            String traceId = response.header("weldalor-trace-id");
            if (!TextUtils.isEmpty(traceId)) {
                obj.put("traceid", traceId);
            }

            obj.put("url", url);
            obj.put("ip", ip);
            obj.put("port", port);
            obj.put("requestsize", reqLen);
            obj.put("responsesize", respLen);
            obj.put("status", code);
            obj.put("elapsed", elapsed);
            if (waittime > 0) {
                obj.put("waittime", sentReqTime - waittime);
            }

            log(1003, obj.toString());
        } catch (JSONException je) {
            Log.e("Logger", "logHttpException: " + je.getMessage());
        } catch (Exception e) {
            Log.e("Logger", "logHttpException: " + e.getMessage());
        }
    }
}
