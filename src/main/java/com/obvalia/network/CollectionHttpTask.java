/*
 * Uploads a collection of file parts together with the JSON post data; execute runs on the
 * BackgroundTask worker thread and stores the client's result as the task's response.
 */
package com.obvalia.network;

import java.util.Collection;

import org.json.JSONObject;

public class CollectionHttpTask extends HttpTask {
    private final Collection<NetworkClient.FilePart> requests;

    public CollectionHttpTask(String url, NetworkClient client, Collection<NetworkClient.FilePart> files, JSONObject postData, TaskCallback callback) {
        super(url, client, postData, callback);
        this.requests = files;
    }

    @Override
    protected void execute() {
        response = client.upload(url, requests, postData);
    }
}
