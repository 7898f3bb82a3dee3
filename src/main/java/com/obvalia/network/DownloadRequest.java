/*
 * Downloads a URL into savePath through NetworkClient, moving to other hosts through HostSwitcher
 * when an attempt fails. execute wraps any progress listener so its callbacks reach the main
 * thread and takes the first URL from the switcher. It then hands off to downloadWithFallback,
 * which reports each outcome back to the switcher and stores the last result in response.
 */
package com.obvalia.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

public class DownloadRequest extends HttpTask {
    /**
     * The same destination is passed to every attempt, so a retry on another host writes to the
     * same file.
     */
    public final String savePath;

    private DownloadRequest.ProgressListener progressListener;
    private boolean resumable;
    private boolean checkIntegrity;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to downloadFile on each attempt; nothing in this class changes it.
     */
    private int bufferSize = 200;

    /**
     * No post data is passed here, and resumable and checkIntegrity stay false.
     */
    public DownloadRequest(String url, NetworkClient client, String savePath, HttpTask.TaskCallback callback) {
        super(url, client, callback);
        this.enabled = false;
        this.savePath = savePath;
    }

    public DownloadRequest(String url, NetworkClient client, String savePath, JSONObject postData, boolean resumable, boolean checkIntegrity, HttpTask.TaskCallback callback) {
        super(url, client, postData, callback);
        this.enabled = false;
        this.savePath = savePath;
        this.resumable = resumable;
        this.checkIntegrity = checkIntegrity;
    }

    public void setProgressListener(DownloadRequest.ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    protected void execute() {
        // Stays null without a listener, so downloadFile then gets no progress callback.
        ProgressListener processListener = null;
        if (null != this.progressListener) {
            processListener = new ProgressListener() {
                @Override
                public void onProgress(final int current, final int total) {
                    // Progress goes through the Handler bound to the main looper, so it runs
                    // on the main thread. The listener is read again when the post runs, so
                    // clearing it drops updates still queued.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != progressListener) {
                                progressListener.onProgress(current, total);
                            }
                        }
                    });
                }
            };
        }

        // When the switcher can offer a URL, the first attempt already uses it instead of the
        // original.
        HostSwitcher.RetryableUrl switchableUrl = HostSwitcher.getInstance().getSwitchableUrl(url);
        String currentUrl = switchableUrl.canRetry() ? switchableUrl.nextUrl() : this.url;
        this.response = this.downloadWithFallback(currentUrl, switchableUrl, processListener);
    }

    /**
     * Each failure is reported with its exception. The next URL is tried only if the switcher
     * allows a retry and that URL is non-empty and differs from the one that just failed. The
     * same-URL check also ends the recursion. Returns the result of the last attempt made.
     */
    private NetworkClient.HttpResult downloadWithFallback(String url, HostSwitcher.RetryableUrl retryableUrl, DownloadRequest.ProgressListener listener) {
        NetworkClient.HttpResult httpResult = this.client.downloadFile(url, this.savePath, this.postData, this.resumable, this.checkIntegrity, listener, this.bufferSize);
        if (!httpResult.success) {
            retryableUrl.onFailure(url, httpResult.getException());
            if (retryableUrl.canRetry()) {
                String nextUrl = retryableUrl.nextUrl();
                if (!TextUtils.isEmpty(nextUrl) && !TextUtils.equals(nextUrl, url)) {
                    httpResult = this.downloadWithFallback(nextUrl, retryableUrl, listener);
                }
            }
        } else {
            retryableUrl.onSuccess(url);
        }
        return httpResult;
    }

    /**
     * Receives current and total sizes as ints; through execute's wrapper it is called on the main
     * thread.
     */
    public interface ProgressListener {
        void onProgress(int currentSize, int toatalSize);
    }
}
