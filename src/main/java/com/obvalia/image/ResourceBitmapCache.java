/*
 * Base for image schedulers. It caches decoded drawables per resource id through soft references,
 * which lets the platform reclaim them under memory pressure. String-keyed bitmaps are forwarded
 * to the shared BitmapCache LRU. buildKey and purgeCleared support subclasses that map string keys
 * to weakly held objects.
 */
package com.obvalia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.obvalia.network.TaskScheduler;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ResourceBitmapCache extends TaskScheduler {
    private final SparseArray<SoftReference<Bitmap>> resourceBitmaps = new SparseArray();
    private BitmapCache bitmapCache;

    public ResourceBitmapCache(int maxJobsInQueue) {
        super(maxJobsInQueue);
        this.bitmapCache = BitmapCache.getInstance();
    }

    public Bitmap getResourceBitmap(Context context, int resId) {
        Reference<Bitmap> ref = this.resourceBitmaps.get(resId);
        Bitmap result = (ref == null) ? null : (Bitmap) ref.get();

        // Decodes on a miss or after the soft reference was cleared; resource id 0 is never
        // decoded and yields null.
        if (result == null && resId != 0) {
            result = BitmapFactory.decodeResource(context.getResources(), resId);
            if (result != null) {
                // Only successful decodes are stored, so an id that fails to decode is tried again
                // on each call.
                this.resourceBitmaps.put(resId, new SoftReference(result));
            }
        }

        return result;
    }

    public Bitmap getBitmap(String key) {
        return this.bitmapCache.getBitmap(key);
    }

    public void putBitmap(String key, Bitmap bm) {
        this.bitmapCache.putBitmap(key, bm);
    }

    public static String buildKey(Enum type, String param) {
        // Joins the enum constant's name and the parameter with a dash, e.g. kAvatar and abc give
        // kAvatar-abc.
        return new StringBuilder(type.name()).append('-').append(param).toString();
    }

    protected static void purgeCleared(ReferenceQueue resQueue, HashMap refMap) {
        // Scans the map only when at least one reference was enqueued; the loop then drains the
        // rest of the queue, so a single scan covers all of them.
        if (resQueue.poll() != null) {
            while (resQueue.poll() != null) {
            }

            // Keys are collected first and removed afterwards, because removing from a HashMap
            // while iterating its entry set would throw ConcurrentModificationException.
            ArrayList<Object> cleared = new ArrayList();

            for (Map.Entry entry : (Set<Map.Entry>) refMap.entrySet()) {
                Object value = ((Reference) entry.getValue()).get();
                if (value == null) {
                    cleared.add(entry.getKey());
                }
            }

            for (Object key : cleared) {
                refMap.remove(key);
            }

        }
    }
}
