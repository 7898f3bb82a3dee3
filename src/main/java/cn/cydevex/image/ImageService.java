/*
 * Declares the image-loading contract used by the app: a one-time init, then showing or fetching
 * images from drawable resource ids or URLs, either asynchronously into an ImageView or
 * synchronously as a Bitmap. Asynchronous results come back through LoadCallback, and
 * ProgressCallback adds start, failure and cancel events.
 */
package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageService {

    /**
     * Must run before any other method; UniversalImageService sets its loader and network client
     * only here.
     */
    void init(Context context);

    void displayResource(int resId, ImageView imageView);

    void displayResourceScaled(int resId, ImageView imageView);

    void displayResourceHd(int resId, ImageView imageView);

    Bitmap loadResourceBitmap(Context context, int resId);

    Bitmap loadResourceBitmapScaled(Context context, int resId);

    Bitmap loadResourceBitmapSized(int resId, int width, int height);

    void displayImage(String url, ImageView imageView);

    void displayImageScaled(String url, ImageView imageView);

    void displayImage(String url, ImageView imageView, LoadCallback callback);

    /**
     * Unlike the three-argument overload, whose int is a placeholder resource for a circle crop,
     * this int is a corner radius in pixels.
     */
    void displayImageWithPlaceholder(String url, ImageView imageView, int cornerRadiusPx, LoadCallback callback);

    void displayImageWithPlaceholder(String url, ImageView imageView, int resId);

    void loadImage(String url, LoadCallback callback);

    Bitmap loadBitmapSync(String url);

    /**
     * 如果url对应的图片已经缓存本地，返回本地文件路径
     * 如果尚未缓存，返回空字符串
     */
    String getCachedFilePath(String url);

    /**
     * 图片加载回调ImageLoadCallback，只会调用一次
     * <p>Bitmap-图片</p>
     */
    interface LoadCallback {
        /**
         * 图片加载结束（成功或者失败）
         *
         * @param isSuccess 判断图片是否加载成功
         * @param bitmap    返回图片内容
         * @param url       加载的图片url
         */
        void onLoadComplete(boolean isSuccess, Bitmap bitmap, String url);
    }

    /**
     * In UniversalImageService, onLoadFailed fires for every failed attempt, including ones that
     * are then retried, and a cancel calls onLoadCancelled instead of onLoadComplete.
     */
    interface ProgressCallback extends LoadCallback {

        /**
         * 图片开始加载
         */
        void onLoadStarted(String url);

        /**
         * 图片加载失败
         *
         * @param reason 失败原因
         */
        void onLoadFailed(String url, String reason);

        /**
         * 图片加载取消
         */
        void onLoadCancelled(String url);
    }
}
