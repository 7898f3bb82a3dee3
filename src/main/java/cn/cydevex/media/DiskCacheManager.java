package cn.cydevex.media;

import android.content.Context;

import com.obvalia.network.NetworkClient;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache of media files by URL: a file named after the URL's MD5 in the app's cache dir,
 * filled in the background by prefetch.
 */
public class DiskCacheManager {
    private static DiskCacheManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private File cacheDir;
    private NetworkClient networkClient;

    public static synchronized DiskCacheManager getInstance() {
        if (instance == null) {
            instance = new DiskCacheManager();
        }
        return instance;
    }

    public void init(Context context, NetworkClient networkClient) {
        this.cacheDir = new File(context.getCacheDir(), "media");
        this.cacheDir.mkdirs();
        this.networkClient = networkClient;
    }

    /**
     * The cached copy of url, or null when it is not (yet) on disk or init never ran.
     */
    public File getCachedFile(String url) {
        if (cacheDir == null || url == null) {
            return null;
        }
        File file = fileFor(url);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /**
     * Downloads url into the cache unless it is there already. A partial download never shows
     * under the final name.
     */
    public void prefetch(final String url) {
        if (cacheDir == null || networkClient == null || url == null || getCachedFile(url) != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File target = fileFor(url);
                File temp = new File(cacheDir, target.getName() + ".tmp");
                InputStream in = networkClient.openStream(url);
                if (in != null && FileUtils.copyStreamToFile(in, temp)) {
                    temp.renameTo(target);
                } else {
                    temp.delete();
                }
            }
        });
    }

    private File fileFor(String url) {
        return new File(cacheDir, CryptoUtils.md5(url));
    }
}
