/*
 * Process-wide singleton that starts HTTP tasks: JSON POSTs, optionally tagged, and multipart file
 * uploads. Each method builds its task, starts it at once, and returns it so the caller keeps a
 * handle. Results arrive only through the supplied callback.
 */
package cn.weldalor.network;

import com.obvalia.network.CollectionHttpTask;
import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;

import java.util.Collection;

import org.json.JSONObject;

public class RequestManager {
    /**
     * volatile stops another thread from seeing a reference to a partly constructed instance.
     */
    private static volatile RequestManager instance;

    private RequestManager() {

    }

    public static RequestManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating an instance.
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    public JsonHttpTask postRequest(String path, JSONObject postJson, HttpTask.TaskCallback callback) {
        return postTaggedRequest(null, path, postJson, callback);
    }

    public JsonHttpTask postTaggedRequest(Object tag, String path, JSONObject postJson, HttpTask.TaskCallback callback) {
        JsonHttpTask task = new JsonHttpTask(path, null, postJson, callback);
        // postRequest passes null here, so untagged requests carry no tag.
        task.setTag(tag);
        task.start();
        return task;
    }

    public HttpTask uploadFiles(String path, Collection<NetworkClient.FilePart> parts, JSONObject paraJSON, HttpTask.TaskCallback callback) {
        CollectionHttpTask httpTask = new CollectionHttpTask(path, null, parts, paraJSON, callback);
        httpTask.start();
        return httpTask;
    }
}
