/*
 * Hands out one shared Picture per type and source for as long as any caller still holds it, so
 * callbacks and an in-flight download are shared between callers. Through its base class it also
 * serves as the download scheduler and the memory bitmap cache.
 */
package com.obvalia.image;

import android.content.Context;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PictureCache extends ResourceBitmapCache {
    private static volatile PictureCache instance;
    private final ReferenceQueue<Picture> refQueue = new ReferenceQueue();
    private final HashMap<String, WeakReference<Picture>> pictureRefs = new HashMap();

    public static PictureCache getInstance() {
        if (instance == null) {
            synchronized (PictureCache.class) {
                if (instance == null) {
                    instance = new PictureCache();
                }
            }
        }

        return instance;
    }

    public PictureCache() {
        // Passes 2 to the base scheduler as its maxJobsInQueue.
        super(2);
    }

    public Picture getPicture(Context context, UrlPicture.PictureType type, String source) {
        if (source == null) {
            // A null source becomes empty, giving a key such as kAvatar- and a picture whose
            // needsDownload is false.
            source = "";
        }

        // Removes keys whose pictures have already been collected, so the map does not keep
        // growing with dead entries.
        purgeCleared(this.refQueue, this.pictureRefs);

        String refKey = buildKey(type, source);

        WeakReference<Picture> ref = this.pictureRefs.get(refKey);
        Picture result = (ref == null) ? null : (Picture) ref.get();

        if (result == null) {
            result = new UrlPicture(context, type, source, refKey);
            // Registered with refQueue, so once this picture is collected the next purgeCleared
            // call notices it and removes the key.
            pictureRefs.put(refKey, new WeakReference<>(result, this.refQueue));
        }

        return result;
    }
}
