/*
 * Uploads a local JPEG as the account avatar and reports the outcome once. upload sends the file
 * as a multipart upload to the avatar endpoint, with this object as the callback. onTaskFinished
 * handles the response. On success it merges the returned JSON into the account, saves it, copies
 * the source file to the avatar picture's path and reports success. On failure it passes on the
 * server's message.
 */
package com.obvalia.account;

import com.obvalia.image.Picture;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarUploader implements HttpTask.TaskCallback {
    public interface UploadCallback {
        void onResult(boolean success, String errMsg);
    }

    private String filePath;
    private UploadCallback callback;
    HttpTask request;

    public AvatarUploader(String filePath, UploadCallback callback) {
        this.filePath = filePath;
        this.callback = callback;
    }

    public void upload() {
        JSONObject postArgs = new JSONObject();
        try {
            // The "token" argument comes from the account's getName value. A JSONException is only
            // printed, and the upload still goes out.
            postArgs.put("token", UserAccount.getInstance().getName());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        ArrayList<NetworkClient.FilePart> files = new ArrayList<>();
        files.add(new NetworkClient.FilePart(new File(filePath), "image", "image/jpeg"));

        request = UserAccount.getEnvironment().upload(Endpoint.kSetAvatar.getPath(), files,
                postArgs, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject body = task.response.data;
            UserAccount.getInstance().updateFromJson(body);
            cleanup();

            Picture pic = UserAccount.getInstance().getAvatarTask();
            File file = new File(filePath);
            // The avatar picture's URL string is used directly as the local destination path for
            // the copy.
            File dest = new File(pic.getUrl());

            FileUtils.copyFile(file, dest);
            if (callback != null) {
                callback.onResult(true, null);
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.response.errorMessage());
            }
        }

        // Cleared so that at most one result is reported. A later response on the same instance
        // reaches no one.
        callback = null;
    }

    private void cleanup() {
        UserAccount.getInstance().saveAccount();
    }
}
