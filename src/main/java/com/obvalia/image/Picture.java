/*
 * Contract for an image that has a source and a local cache path. A caller shows a placeholder,
 * then tries getCachedBitmap. When that returns null, it registers a callback and calls load,
 * which reports the outcome through onResult.
 */
package com.obvalia.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface Picture {
    /**
     * 获取原始的图片地址
     */
    public String getSource();

    /**
     * 获取完整的图片地址（一般是缓存的本地地址）
     */
    public String getUrl();

    /**
     * 获取默认占位图
     */
    public Bitmap getBitmap();

    /**
     * 获取模糊占位图
     */
    public Bitmap getBlurPlaceholder();

    /**
     * 获取已缓存的图片，如果没有缓存成功则返回null
     */
    public Bitmap getCachedBitmap();

    /**
     * 从网络下载图片，完成后会回调通知
     */
    public void load(Context context, boolean bImmediately);

    /**
     * 此图片是否需要从网上下载
     */
    public boolean needsDownload();

    /**
     * 本地缓存文件是否已存在
     */
    public boolean isDownloaded();

    /**
     * 添加一个回调
     */
    public void addCallback(PictureCallback callback);

    /**
     * 移除一个回调
     */
    public void removeCallback(PictureCallback callback);

    /**
     * 图片加载结果回调接口
     */
    public interface PictureCallback {
        /**
         * UrlPicture reports bSuccess false with errorCode 1 when the picture has nothing to
         * download.
         */
        void onResult(Picture picture, boolean bSuccess, int errorCode, String errorString);
    }
}
