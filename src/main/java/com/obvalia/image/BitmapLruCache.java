/*
 * LRU of bitmaps whose entries are weighed by ImageUtils.getBitmapSize, so maxSize caps the total
 * of those sizes rather than the number of entries.
 */
package com.obvalia.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.obvalia.utils.Logger;

public class BitmapLruCache extends LruCache<Object, Bitmap> {

    @Override
    protected int sizeOf(Object key, Bitmap value) {
        return sizeOfBitmap(key, value);
    }

    public BitmapLruCache(int maxSize) {
        super(maxSize);
        Logger.info("maxSize: " + maxSize);
    }

    protected int sizeOfBitmap(Object key, Bitmap value) {
        return ImageUtils.getBitmapSize(value);
    }
}
