package cn.cydevex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.cydevex.ui.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvalia.network.HostSwitcher;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.RuntimeMode;

import java.io.File;
import java.io.InputStream;

public class UniversalImageService implements ImageService {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before the constructor's writes are visible.
     */
    private static volatile ImageService instance;

    /**
     * Creates the instance lazily on first call; it still needs init before any load.
     */
    public static ImageService getInstance() {
        if (instance == null) {
            synchronized (UniversalImageService.class) {
                if (instance == null) {
                    instance = new UniversalImageService();
                }
            }
        }
        return instance;
    }

    private UniversalImageService() {
    }

    /**
     * Adds a WebP format step to the x-oss-process query parameter on API 18 and later, for http
     * and https URLs only. Examples: a.jpg becomes a.jpg?x-oss-process=image/format,webp;
     * a.jpg?w=1 becomes a.jpg?w=1&x-oss-process=image/format,webp;
     * a.jpg?x-oss-process=image/resize,w_100 gets /format,webp appended to the end of the whole
     * URL. Null, empty and already converted URLs come back unchanged.
     */
    private static String addWebpParam(String url) {
        if (url == null || url.length() == 0) return url;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!url.startsWith("http:") && !url.startsWith("https")) {
                return url;
            }

            int idx = url.indexOf('?');
            if (idx >= 0) {
                // Searches only from the query part on, so x-oss-process text in the path does not
                // count.
                String str = url.substring(idx);
                idx = str.indexOf("x-oss-process=image");
                if (idx >= 0) {
                    str = str.substring(idx);
                    if (!str.contains("/format,webp")) {
                        url += "/format,webp";
                    }
                } else {
                    url += "&x-oss-process=image/format,webp";
                }
            } else {
                url += "?x-oss-process=image/format,webp";
            }
        }
        return url;
    }

    ImageLoader imageLoader;
    private NetworkClient client;

    @Override
    public void init(Context context) {
        imageLoader = ImageLoader.getInstance();
        // Must come before buildLoaderConfig, which hands client to NetworkImageDownloader; in the
        // reverse order the downloader would hold null.
        client = NetworkClient.getInstance(context.getApplicationContext());
        ImageLoaderConfiguration.Builder configBuilder = buildLoaderConfig(context);
        imageLoader.init(configBuilder.build());
    }

    @Override
    public void displayResource(int resId, ImageView imageView) {
        displayResourceWithOptions(resId, imageView, null);
    }

    @Override
    public void displayResourceScaled(int resId, ImageView imageView) {
        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        applyDecodeOptions(ViewUtils.getActivity(imageView), builder);
        displayResourceWithOptions(resId, imageView, builder);
    }

    @Override
    public void displayResourceHd(int resId, ImageView imageView) {
        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        // With 640 as the source density, scaled decoding is attached on every screen below 640
        // dpi, whereas the default 480 attaches it only below 480.
        applyDecodeOptions(ViewUtils.getActivity(imageView), builder, 640);
        displayResourceWithOptions(resId, imageView, builder);
    }

    @Override
    public Bitmap loadResourceBitmap(Context context, int resId) {
        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        applyDecodeOptions(context, builder);
        return loadBitmapSyncWithOptions(toDrawableUri(resId), -2, -2, builder);
    }

    @Override
    public Bitmap loadResourceBitmapScaled(Context context, int resId) {
        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        applyDecodeOptions(context, builder, 640);
        return loadBitmapSyncWithOptions(toDrawableUri(resId), -2, -2, builder);
    }

    @Override
    public Bitmap loadResourceBitmapSized(int resId, int width, int height) {
        return loadBitmapSyncWithOptions(toDrawableUri(resId), width, height, null);
    }

    @Override
    public void displayImage(String url, ImageView imageView) {
        displayImageAdjusted(url, imageView, null);
    }

    /**
     * Decodes with density scaling taken from the screen of the view's activity, then loads
     * through ImageLoadTask with retry.
     */
    public void displayImageAdjusted(String url, ImageView imageView, ImageService.LoadCallback callback) {
        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        applyDecodeOptions(ViewUtils.getActivity(imageView), builder);
        // Clears the previous image so it is not left showing while this URL loads.
        imageView.setImageDrawable(null);
        displayWithOptions(url, imageView, builder.build(), callback);
    }

    @Override
    public void displayImageScaled(String url, ImageView imageView) {
        displayImageAdjusted(url, imageView, null);
    }

    @Override
    public void displayImage(String url, ImageView imageView, LoadCallback callback) {
        imageView.setImageDrawable(null);
        // Null options make ImageLoadTask use defaultDisplayOptions, without density scaling.
        displayWithOptions(url, imageView, null, callback);
    }

    /**
     * Creates a new task for each call, because each task holds the state of one load across its
     * retries.
     */
    private void displayWithOptions(String url, ImageView imageView,
                                    DisplayImageOptions options, LoadCallback loadCallback) {
        ImageLoadTask applier = new ImageLoadTask(imageLoader, HostSwitcher.getInstance());
        applier.startLoad(url, imageView, options, loadCallback);
    }

    public void displayCircleImage(String url, ImageView imageView, int placeholderResId, int bkgColor, int margin) {
        imageView.setImageDrawable(null);
        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        builder.displayer(new CircleBitmapDisplayer(bkgColor, margin));

        // A zero id means no placeholder; otherwise the same drawable shows while loading, after a
        // failure and for an empty URL.
        if (placeholderResId != 0) {
            builder.showImageOnLoading(placeholderResId);
            builder.showImageOnFail(placeholderResId);
            builder.showImageForEmptyUri(placeholderResId);
        }
        displayWithOptions(url, imageView, builder.build(), null);
    }

    @Override
    public void displayImageWithPlaceholder(String url, ImageView imageView, int placeholderResId) {
        // Crops to a circle with background color 0 and no margin.
        displayCircleImage(url, imageView, placeholderResId, 0, 0);
    }

    @Override
    public void displayImageWithPlaceholder(String url, ImageView imageView, int cornerRadiusPx, LoadCallback callback) {
        imageView.setImageDrawable(null);

        DisplayImageOptions.Builder builder = defaultDisplayOptions();
        builder.displayer(new RoundedBitmapDisplayer(cornerRadiusPx));
        displayWithOptions(url, imageView, builder.build(), callback);
    }

    /**
     * Disk cache is 10 MiB (10,485,760 bytes) for the xiaodu channel, matched case-insensitively,
     * and 200 MiB for any other channel.
     */
    private ImageLoaderConfiguration.Builder buildLoaderConfig(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.defaultDisplayImageOptions(defaultDisplayOptions().build());
        builder.threadPoolSize(calculateThreadPoolSize());
        builder.imageDownloader(new NetworkImageDownloader(context, client));
        // cache
        if (RuntimeMode.getHelper().getChannel().equalsIgnoreCase("xiaodu")) {
            builder.diskCacheSize(10 * 1024 * 1024);
        } else {
            builder.diskCacheSize(200 * 1024 * 1024);
        }

        return builder;
    }

    /**
     * Returns a fresh builder on each call, so callers may change it freely: RGB_565 (2 bytes per
     * pixel), memory and disk caching on, EXIF orientation applied, EXACTLY scale type and a plain
     * displayer.
     */
    private static DisplayImageOptions.Builder defaultDisplayOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.displayer(defaultDisplayer());
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        return builder;
    }

    private static BitmapDisplayer defaultDisplayer() {
        return new SimpleBitmapDisplayer();
    }

    private void applyDecodeOptions(Context context, DisplayImageOptions.Builder builder) {
        applyDecodeOptions(context, builder, 480);
    }

    /**
     * Sets inDensity to density and inTargetDensity to the screen dpi, and attaches the options
     * only when the source density is higher. Example: density 480 on a 320 dpi screen decodes at
     * 320/480 of full size; on a 480 or 560 dpi screen nothing is attached and the library's
     * default decoding applies.
     */
    private void applyDecodeOptions(Context context, DisplayImageOptions.Builder builder, int density) {
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inDensity = density;
        decodingOptions.inScaled = true;

        if (context != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            decodingOptions.inTargetDensity = dm.densityDpi;
        }

        if (decodingOptions.inDensity > decodingOptions.inTargetDensity) {
            builder.decodingOptions(decodingOptions);
        }
    }

    @Override
    public void loadImage(String url, ImageService.LoadCallback callback) {
        loadImageWithSize(url, (ImageSize) null, callback);
    }

    @Override
    public Bitmap loadBitmapSync(String url) {
        return loadBitmapSyncWithOptions(url, -2, -2, null);
    }

    /**
     * Applies addWebpParam because executeLoad caches images under the rewritten URL, not the raw
     * one.
     */
    @Override
    public String getCachedFilePath(String url) {
        String processedUrl = addWebpParam(url);
        File file = imageLoader.getDiskCache().get(processedUrl);
        return file == null ? "" : file.getPath();
    }

    /**
     * Uses one thread fewer than the core count, but at least 3: 8 cores give 7, and 2 or 4 cores
     * give 3.
     */
    private static int calculateThreadPoolSize() {
        int cores = Runtime.getRuntime().availableProcessors();
        return (cores - 1) > 3 ? (cores - 1) : 3;
    }

    private void displayResourceWithOptions(int resId, ImageView imageView, DisplayImageOptions.Builder builder) {
        if (builder == null) {
            builder = defaultDisplayOptions();
        }
        // Resources are never written to the disk cache, whatever the passed builder says; memory
        // caching stays as set.
        builder.cacheOnDisk(false);
        imageLoader.displayImage(toDrawableUri(resId), imageView, builder.build());
    }

    private Bitmap loadBitmapSyncWithOptions(String url, int width, int height, DisplayImageOptions.Builder builder) {
        if (builder == null) {
            builder = defaultDisplayOptions();
        }

        if (isDrawableUri(url)) {
            builder.cacheOnDisk(false);
        } else {
            builder.cacheOnDisk(true);
        }

        ImageSize size = new ImageSize(width, height);
        return imageLoader.loadImageSync(url, size, builder.build());
    }

    private String toDrawableUri(int resId) {
        return "drawable://" + resId;
    }

    private boolean isDrawableUri(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("drawable://");
    }

    /**
     * A null size leaves the target size to the library.
     */
    private void loadImageWithSize(String url, ImageSize size, ImageService.LoadCallback callback) {
        ImageLoadTask task = new ImageLoadTask(imageLoader, HostSwitcher.getInstance());
        task.startLoad(url, size, callback);
    }

    /**
     * One instance per load request. It acts as the library's listener, keeps the caller's
     * callback, the HostSwitcher retry state and the built options, and re-issues the load after
     * each failure until networkTask stops allowing retries.
     */
    private static class ImageLoadTask implements ImageLoadingListener {

        private ImageService.LoadCallback callback;
        private DisplayImageOptions.Builder optionsBuilder;
        private ImageSize targetSize;
        private ImageView targetView;
        private HostSwitcher.RetryableUrl networkTask;
        private HostSwitcher client;
        /**
         * Set by CacheAwareDisplayer and read in onLoadingComplete, so only bitmaps that came from
         * the network are reported to HostSwitcher as successes.
         */
        private boolean fromCache = false;
        /**
         * Holds the rewritten URL of the latest attempt and is reported on success; failures and
         * cancels report sourceUrl, the URL the caller passed.
         */
        private String loadedUri = null;
        private String sourceUrl = null;

        private ImageLoader imageLoader;

        ImageLoadTask(ImageLoader loader, HostSwitcher client) {
            imageLoader = loader;
            this.client = client;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (callback != null && callback instanceof ImageService.ProgressCallback) {
                ((ImageService.ProgressCallback) callback).onLoadStarted(imageUri);
            }
        }

        /**
         * Each failed attempt goes to a ProgressCallback's onLoadFailed with a reason such as "
         * failReason: type =IO_ERROR; Throwable = class java.io.IOException" and is recorded with
         * HostSwitcher. onLoadComplete(false) fires only when no retry is left.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            String reason = "";
            if (failReason != null) {
                reason = " failReason: type =" + failReason.getType();

                if (failReason.getCause() != null) {
                    reason += "; Throwable = " + failReason.getCause().getClass();
                }
            }

            if (callback != null && callback instanceof ImageService.ProgressCallback) {
                ((ImageService.ProgressCallback) callback).onLoadFailed(imageUri, reason);
            }

            networkTask.onFailure(imageUri, failReason.getCause());

            if (networkTask.canRetry()) {
                executeLoad();
            } else {
                if (callback != null) {
                    callback.onLoadComplete(false, null, sourceUrl);
                }
                // Cleared so that no later listener event can call the callback again.
                callback = null;
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (callback != null) {
                callback.onLoadComplete(true, loadedImage, loadedUri);
            }

            // Cache hits are not reported, so HostSwitcher sees only the outcomes of real
            // downloads.
            if (!fromCache) {
                networkTask.onSuccess(imageUri);
            }

            callback = null;
        }

        /**
         * A ProgressCallback gets only onLoadCancelled here, not onLoadComplete; any other
         * callback gets onLoadComplete with false and a null bitmap.
         */
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (callback != null && callback instanceof ImageService.ProgressCallback) {
                ((ImageService.ProgressCallback) callback).onLoadCancelled(imageUri);
            } else if (callback != null) {
                callback.onLoadComplete(false, null, sourceUrl);
            }
            callback = null;
        }

        /**
         * With a view set, executeLoad displays into it on every attempt; the other overload
         * leaves targetView null and loads to targetSize.
         */
        public void startLoad(String url, ImageView imageView,
                              DisplayImageOptions options, LoadCallback callback) {
            targetView = imageView;
            doLoad(url, options, callback);
        }

        public void startLoad(String url, ImageSize imageSize, LoadCallback callback) {
            targetSize = imageSize;
            doLoad(url, (DisplayImageOptions) null, callback);
        }

        /**
         * Copies any given options into a new builder instead of changing them, then swaps in a
         * CacheAwareDisplayer that wraps the original displayer, so the task learns where each
         * bitmap came from.
         */
        private void doLoad(String url, DisplayImageOptions options, LoadCallback callback) {
            this.callback = callback;
            sourceUrl = url;
            networkTask = client.getSwitchableUrl(sourceUrl);

            if (options == null) {
                optionsBuilder = UniversalImageService.defaultDisplayOptions();
                options = optionsBuilder.build();
            } else {
                optionsBuilder = new DisplayImageOptions.Builder().cloneFrom(options);
            }

            BitmapDisplayer actualDisplayer = options.getDisplayer();
            optionsBuilder.displayer(new ImageLoadTask.CacheAwareDisplayer(actualDisplayer));
            executeLoad();
        }

        private void executeLoad() {
            // Each attempt asks HostSwitcher for nextUrl and rewrites the result for WebP.
            String target = addWebpParam(networkTask.nextUrl());
            loadedUri = target;

            if (targetView != null) {
                imageLoader.displayImage(target, targetView, optionsBuilder.build(), this);
            } else {
                imageLoader.loadImage(target, targetSize, optionsBuilder.build(), this);
            }
        }

        /**
         * A non-static inner class, so it can set fromCache on its own task; memory and disk
         * loads, meaning anything but NETWORK, count as cache.
         */
        class CacheAwareDisplayer implements BitmapDisplayer {
            BitmapDisplayer delegate;

            CacheAwareDisplayer(BitmapDisplayer delegate) {
                this.delegate = delegate;
            }

            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                fromCache = loadedFrom != LoadedFrom.NETWORK;
                if (delegate != null) {
                    delegate.display(bitmap, imageAware, loadedFrom);
                }
            }
        }
    }

    /**
     * Routes network reads through NetworkClient.openStream; other URI schemes keep
     * BaseImageDownloader's handling.
     */
    private static class NetworkImageDownloader extends BaseImageDownloader {

        private NetworkClient client;

        NetworkImageDownloader(Context context, NetworkClient client) {
            super(context);
            this.client = client;
        }

        @Override
        protected InputStream getStreamFromNetwork(String url, Object extra) {
            return client.openStream(url);
        }
    }
}
