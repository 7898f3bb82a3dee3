/*
 * Runs the request by posting its JSON body synchronously on the worker thread and storing the
 * result as response.
 */
package com.obvalia.network;

import org.json.JSONObject;

public class JsonHttpTask extends HttpTask {
	public JsonHttpTask(String url, NetworkClient client, JSONObject postData, TaskCallback callback) {
		super(url, client, postData, callback);
	}

	@Override
	protected void execute() {
		response = client.postJsonSync(url, postData);
	}
}
