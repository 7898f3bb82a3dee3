/*
 * Lazily created, process-wide bitmap cache keyed by string, backed by one LRU whose budget is
 * derived from the heap limit.
 */
package com.obvalia.image;

import android.graphics.Bitmap;

public class BitmapCache {
    private BitmapLruCache lruCache;
    private static BitmapCache instance;

    private BitmapCache() {
        // maxMemory is in bytes, so the budget is one thirty-second of the heap limit, for example
        // 8 MB on a 256 MB heap.
        lruCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 32));
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return (Bitmap) this.lruCache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        this.lruCache.put(key, bitmap);
    }
}
