/*
 * Picture backed by a source string that is either a local path or an http address. A remote
 * source maps to a cache file under the picture directory, named from an MD5 prefix.
 * getCachedBitmap checks the shared memory cache first, then decodes, shapes and caches that file.
 * load runs at most one DownloadRequest at a time on the PictureCache scheduler and delivers its
 * result to every registered callback. Removing the last callback tries to cancel that download.
 */
package com.obvalia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.obvalia.network.DownloadRequest;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.BitmapUtils;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.Logger;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class UrlPicture implements Picture, Serializable {

    public enum PictureType {
        kOrdinaryUri, kAvatar, kRectAvatar, kRoundRectangle
    }

    private Context context;
    private PictureType type;
    private String source;
    private String cacheKey;
    private long pictureId;

    /**
     * A set, so adding the same callback twice still notifies it only once.
     */
    private final HashSet<Picture.PictureCallback> callbacks = new HashSet<>();
    /**
     * Non-null while a download is queued or running; load starts nothing new while it is set.
     */
    private DownloadRequest downloadTask;

    UrlPicture(Context context, PictureType type, String source, String cacheKey) {
        // Keeps the application context, so this shared, long-lived object does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.type = type;
        this.cacheKey = cacheKey;

        String prefix = "file://";
        this.source = source.startsWith(prefix) ? source.substring(prefix.length()) : source;
    }

    private static String buildUrl(PictureType type, String dest) {
        String result = null;
        switch (type) {
            case kOrdinaryUri:
            case kRoundRectangle:
                // Ordinary and rounded-rectangle pictures share the url folder; both avatar types
                // go to the avatar folder.
                result = PathManager.getInstance().getPicDir() + "url/" + dest;
                break;
            case kAvatar:
            case kRectAvatar:
                result = PathManager.getInstance().getPicDir() + "avatar/" + dest;
        }

        return result;
    }

    private static String resolveUrl(PictureType type, String aim) {
        String result = aim;

        if (!isLocalPath(aim)) {
            // Only the first 10 hex characters of the MD5 name the cache file, so a given remote
            // source maps to the same path on every call.
            result = CryptoUtils.md5(aim).substring(0, 10);
            result = buildUrl(type, result);
        }

        return result;
    }

    private static boolean isLocalPath(String aim) {
        // True unless the string begins with http, which also covers https; an empty string counts
        // as local.
        return aim.indexOf("http") != 0;
    }

    private int getTargetSize() {
        // Bound passed to decodeFile: 200 for kAvatar, and the smaller screen dimension for every
        // other type, including kRectAvatar.
        int boundSize = -1;
        switch (type) {
            case kAvatar:
                boundSize = 200;
                break;
            default:
                boundSize = DeviceUtils.getSmallerScreenSize(context);
                break;
        }

        return boundSize;
    }

    private int getPlaceholderRes() {
        int resId = -1;
        switch (type) {
            case kAvatar:
                resId = ImageResources.DrawableIds.default_avatar;
                break;
            default:
                resId = ImageResources.DrawableIds.pic_default;
                break;
        }

        return resId;
    }

    private int getBlurPlaceholderRes() {
        int resId = -1;
        switch (type) {
            case kOrdinaryUri:
            case kAvatar:
            default:
                resId = ImageResources.DrawableIds.pic_default_blur;
        }

        return resId;
    }

    @Override
    public String getSource() {
        return source != null ? source : null;
    }

    @Override
    public String getUrl() {
        // For a remote source this is the cache file path, and for a local source it is the path
        // itself; the pictureId branch applies only when source is null.
        return source != null ? resolveUrl(type, source) : buildUrl(type, Long.toString(pictureId));
    }

    @Override
    public Bitmap getBitmap() {
        return PictureCache.getInstance().getResourceBitmap(context, getPlaceholderRes());
    }

    @Override
    public Bitmap getBlurPlaceholder() {
        return PictureCache.getInstance().getResourceBitmap(context, getBlurPlaceholderRes());
    }

    @Override
    public Bitmap getCachedBitmap() {
        // Memory cache first, under the same type-and-source key that PictureCache built.
        Bitmap result = PictureCache.getInstance().getBitmap(cacheKey);

        if (result == null) {
            File file = getLocalFile();
            if (file != null) {
                result = ImageUtils.decodeFile(file.getPath(), getTargetSize());
                // A file under 10 KB (10240 bytes) that fails to decode is taken as a broken
                // download and deleted, so isDownloaded turns false.
                if (result == null && file.length() < 10 * 1024) {
                    Logger.error("loadImage fail may be download error file, path: " + file.getPath());
                    file.delete();
                }
                // Shaping depends on type: kAvatar is made round and kRoundRectangle gets 4 dp
                // corners; other types are kept as decoded.
                if (PictureType.kAvatar == type) {
                    result = ImageUtils.toRoundBitmap(result, true);
                } else if (PictureType.kRoundRectangle == type) {
                    result = BitmapUtils.getRoundedCornerBitmap(result, DeviceUtils.dpToPx(4.0F, context));
                }

                if (result != null) {
                    // The shaped bitmap is what gets cached, so later hits skip both decoding and
                    // shaping.
                    PictureCache.getInstance().putBitmap(cacheKey, result);
                }
            }
        }

        return result;
    }

    @Override
    public void load(Context context, final boolean bImmediately) {
        if (downloadTask == null) {
            if (!needsDownload()) {
                // new Handler() binds to the calling thread's looper, so load must run on a looper
                // thread; the failure then arrives after load has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallbacks(false, 1, "不能下载本地图片");
                    }
                });
            } else {
                final String url = getUrl();
                String source = getSource();

                NetworkClient client = NetworkClient.getInstance(context.getApplicationContext());
                downloadTask = new DownloadRequest(source, client, url, new HttpTask.TaskCallback() {
                    @Override
                    public void onTaskFinished(HttpTask task) {
                        // The task is cleared before callbacks run, so a callback that calls load
                        // again starts a fresh download.
                        downloadTask.setProgressListener(null);
                        downloadTask = null;

                        notifyCallbacks(task.response.success, task.response.errorCode, task.response.errorMessage());
                    }
                });
                // Queued on the shared PictureCache scheduler, with bImmediately passed through
                // unchanged.
                PictureCache.getInstance().enqueue(downloadTask, bImmediately);
            }
        }
    }

    @Override
    public boolean needsDownload() {
        // True for a positive pictureId or a non-empty remote source; local and empty sources
        // never download.
        return pictureId > 0 || (!TextUtils.isEmpty(source) && !isLocalPath(source));
    }

    @Override
    public boolean isDownloaded() {
        String localPath = getUrl();

        return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
    }

    private File getLocalFile() {
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            File file = new File(url);
            if (file.exists()) {
                // Each access refreshes the file's modification time.
                file.setLastModified(System.currentTimeMillis());
                return file;
            }
        }

        return null;
    }

    @Override
    public void addCallback(PictureCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(PictureCallback callback) {
        callbacks.remove(callback);

        if (callbacks.isEmpty()) {
            releaseTask();
        }
    }

    private void releaseTask() {
        // The task is dropped only if the scheduler agrees to cancel it; otherwise it stays set
        // until its finish callback clears it.
        if (downloadTask != null && downloadTask.cancelFromScheduler()) {
            downloadTask = null;
        }
    }

    private void notifyCallbacks(boolean bSuccess, int errorCode, String errorString) {
        // Iterates over a copy, so a callback may add or remove callbacks inside onResult without
        // breaking the loop.
        ArrayList<PictureCallback> cloned = new ArrayList<>(callbacks);
        for (PictureCallback callback : cloned) {
            callback.onResult(this, bSuccess, errorCode, errorString);
        }
    }
}
