/*
 * Supplies the account module's platform services: preferences from the runtime helper, avatar
 * pictures from the shared picture cache, the application context, and JSON or file-upload
 * requests sent through the shared network client. Both request methods build a task, start it at
 * once and hand it back to the caller so it can be kept or cancelled.
 */
package com.obvalia.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

import com.obvalia.image.Picture;
import com.obvalia.image.PictureCache;
import com.obvalia.image.UrlPicture;
import com.obvalia.network.CollectionHttpTask;
import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.RuntimeMode;

public class DefaultAccountEnvironment implements AccountEnvironment {

    @Override
    public SharedPreferences getPreferences() {
        return RuntimeMode.getHelper().getPrefs();
    }

    @Override
    public Picture getAvatarCache(int gender, String avatarUrl) {
        // The gender argument is not passed on; the avatar is looked up in the cache by URL with
        // the avatar picture type.
        return PictureCache.getInstance().getPicture(
                getContext(), UrlPicture.PictureType.kAvatar, avatarUrl);
    }

    @Override
    public HttpTask post(String path, JSONObject param, HttpTask.TaskCallback callback) {
        NetworkClient networkClient = NetworkClient.getInstance(AppContext.getContext());
        JsonHttpTask netTask = new JsonHttpTask(path, networkClient, param, callback);
        // If start throws RejectedExecutionException, the rejection is reported with the request
        // path and the task is still returned, but it has not run, so its callback may never fire.
        try {
            netTask.start();
        } catch (RejectedExecutionException ex) {
            UmengReporter.report(getContext(), "RejectedExecutionException", path);
        }
        return netTask;
    }

    @Override
    public HttpTask upload(String path, Collection<NetworkClient.FilePart> fileList, JSONObject param, HttpTask.TaskCallback callback) {
        NetworkClient networkClient = NetworkClient.getInstance(AppContext.getContext());
        CollectionHttpTask netTask = new CollectionHttpTask(path, networkClient, fileList, param, callback);
        try {
            // Same handling as post: a rejected upload is reported by path and the unstarted task
            // is returned.
            netTask.start();
        } catch (RejectedExecutionException ex) {
            UmengReporter.report(getContext(), "RejectedExecutionException", path);
        }
        return netTask;
    }

    @Override
    public String getPathOverride(Endpoint endpoint) {
        // No path is overridden, so every endpoint uses its built-in path.
        return null;
    }

    @Override
    public Context getContext() {
        return AppContext.getContext();
    }
}
