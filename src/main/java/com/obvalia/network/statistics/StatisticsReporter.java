/*
 * Queues report JSON and posts it one item at a time to the statistics path under baseUrl,
 * retrying a failed post before dropping it. enqueue and the network callback share the uploading
 * flag and pending list, and the callback starts the next post once the current one is done.
 */
package com.obvalia.network.statistics;

import android.content.Context;

import com.obvalia.network.NetworkClient;
import com.obvalia.utils.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class StatisticsReporter {
    private String baseUrl;
    /**
     * True while a post is outstanding, which stops sendNext from starting a second one.
     */
    private boolean uploading = false;
    private NetworkClient client;
    private ArrayList<JSONObject> pending = new ArrayList<>();

    public StatisticsReporter(Context context, String baseUrl) {
        client = NetworkClient.getInstance(context);
        this.baseUrl = baseUrl;
    }

    /**
     * Always sends the head of the list, where enqueue places the newest item.
     */
    private void sendNext() {
        if (!uploading && !pending.isEmpty()) {
            JSONObject data = pending.get(0);
            upload(data, 0);
        }
    }

    /**
     * index counts attempts from zero: a failure at 0 or 1 retries, and a failure at 2 drops the
     * item, so each item is posted at most three times.
     */
    private void upload(final JSONObject data, final int index) {
        uploading = true;
        client.postJsonAsync(baseUrl + "/rtc/multi/room/report/statistics", data, new NetworkClient.HttpRequest.ResultCallback() {
            @Override
            public void onResult(NetworkClient.HttpResult result) {
                if (Logger.isEnabled()) {
                    Logger.debug("url: " + baseUrl + "/rtc/multi/room/report/statistics");
                    if (data != null) {
                        Logger.debug("post data: " + data);
                    }
                    if (result.responseBody != null) {
                        Logger.debug("resp: " + result.responseBody);
                    }
                }

                uploading = false;
                if (!result.success) {
                    if (index <= 1) {
                        upload(data, index + 1);
                    } else {
                        // This removes that exact object even if newer items were added in front
                        // of it meanwhile.
                        pending.remove(data);
                        sendNext();
                    }

                } else {
                    pending.remove(data);
                    sendNext();
                }
            }
        });
    }

    public void enqueue(JSONObject data) {
        // Newest first: with A pending and B enqueued while idle, B is sent next.
        pending.add(0, data);
        sendNext();
    }
}
