/*
 * Keeps local web packages in step with a remote config list. init() must supply the context and
 * paged source before the first getInstance(), which creates the root and tmp directories and
 * wires up a WebConfigStore, a WebConfigLoader and a ResourceUpdater. A successful config fetch
 * queues every fetched package. processNext then walks the queue one item at a time, handing each
 * stale item to the updater and waiting for kFinishDownloadTask. When the queue is empty it asks
 * the updater to sync against the full list, and kFinishShrinkTask or a fetch failure calls the
 * UpdateCallback. Network changes trigger a non-forced check.
 */
package cn.cydevex.web;

import android.content.Context;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;
import cn.cydevex.pagedlist.NetworkPageLoader;
import com.obvalia.network.NetworkMonitor;
import com.obvalia.network.NetworkUtils;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class WebPackageManager implements NetworkMonitor.NetworkChangeListener {
    private static volatile WebPackageManager instance;
    private WebConfigStore storage;
    /**
     * Static and set by init(), because the constructor reads it when the loader is created.
     */
    private static NetworkPageLoader<WebPackageInfo> configSource;
    private static Context appContext;
    private ResourceUpdater downloader;
    private WebConfigLoader loader;
    public static String itemsKey = "items";
    public static String tempDirName = "tmp";
    public static String rootDir = null;
    private UpdateCallback callback;
    /**
     * The head is the item in progress. It leaves the queue only after kFinishDownloadTask, or at
     * once if it is already current.
     */
    private List<WebPackageInfo> pendingList = new ArrayList<>();
    /**
     * True while the updater works on the queue head or on a sync. It blocks checkUpdate,
     * processNext and syncConfigs until a finish event clears it.
     */
    private boolean busy = false;

    /**
     * Registers with the EventBus so that onEventMainThread receives config and task events.
     */
    private WebPackageManager() {
        initRootDir();
        File file = new File(getRootDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(getTempDirPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        EventBus.getDefault().register(this);
        NetworkMonitor.addListener(this);

        storage = WebConfigStore.create();
        loader = WebConfigLoader.create(configSource);
        downloader = ResourceUpdater.create(storage, appContext);
    }

    public enum ConfigEvent {
        kFetchConfigsSucc,
        kFetchConfigsFail,
        kFinishDownloadTask,
        kFinishShrinkTask,
    }

    /**
     * Uses the data directory when no web directory is set, and appends "package" with no
     * separator. For example, a base of "/x/web/" gives "/x/web/package".
     */
    private static void initRootDir() {
        String baseDir = PathManager.getInstance().getWebDir();
        baseDir = TextUtils.isEmpty(baseDir) ? PathManager.getInstance().getDataDir() : baseDir;
        rootDir = baseDir + "package";
    }

    public static void init(Context context, NetworkPageLoader<WebPackageInfo> source) {
        appContext = context;
        configSource = source;
    }

    public static WebPackageManager getInstance() {
        if (instance == null) {
            synchronized (WebPackageManager.class) {
                if (instance == null) {
                    instance = new WebPackageManager();
                }
            }
        }
        return instance;
    }

    /**
     * An empty list returns early, so processNext, and therefore syncConfigs, does not run.
     */
    private void addPending(List<WebPackageInfo> list) {
        if (list.size() == 0) return;
        pendingList.addAll(list);
        processNext();
    }

    /**
     * Recursion skips up-to-date items. For example, with [A current, B stale], A is removed and B
     * is passed to the updater with busy set.
     */
    private void processNext() {
        if (busy) return;
        if (pendingList.size() > 0) {
            WebPackageInfo item = pendingList.get(0);
            WebPackageInfo localItem = storage.getPackage(item.getInstallDir());
            if (!isUpToDate(item, localItem)) {
                busy = true;
                downloader.removeItem(pendingList.get(0));
            } else {
                pendingList.remove(0);
                processNext();
            }
        } else {
            syncConfigs();
        }
    }

    private void syncConfigs() {
        if (busy) return;
        if (pendingList.size() == 0) {
            downloader.syncItems(loader.getPackages());
        }
    }

    /**
     * Ignored while busy. Without force, it only refreshes on Wi-Fi.
     */
    public void checkUpdate(boolean force) {
        if (busy) return;
        if (true == force || NetworkUtils.isWifiConnected(appContext)) {
            loader.refresh();
        }
    }

    @MainThread
    private void onConfigsFetched() {
        addPending(loader.getPackages());
    }

    /**
     * Up to date only if a local record exists, the versions match, and the install directory
     * still exists on disk.
     */
    private boolean isUpToDate(WebPackageInfo remote, WebPackageInfo local) {
        if (local != null) {
            String fullInstallPath = resolvePath(remote.getInstallDir());
            File localDir = new File(fullInstallPath);
            return remote.getVersion() == local.getVersion() && localDir.exists();
        } else {
            return false;
        }
    }

    public static String getRootDir() {
        if (rootDir == null) {
            initRootDir();
        }
        return rootDir;
    }

    public static String getTempDirPath() {
        return getTempDir() + File.separator;
    }

    public static String getTempDir() {
        return getRootDir() + File.separator + tempDirName;
    }

    /**
     * Takes the last path segment of the install directory and adds ".zip" inside tmp. For
     * example, "/h5/course" gives "<root>/tmp/course.zip".
     */
    public static String getZipPath(WebPackageInfo item) {
        int pos = item.getInstallDir().lastIndexOf("/");
        return getTempDirPath() + item.getInstallDir().substring(pos + 1) + ".zip";
    }

    /**
     * Plain concatenation, so dir is expected to begin with a separator.
     */
    public static String resolvePath(String dir) {
        return getRootDir() + dir;
    }

    public static String stripQuery(String uri) {
        uri = uri.replace("file:///", File.separator);
        int pos = uri.indexOf("?");
        return pos < 0 ? uri : uri.substring(0, pos);
    }

    public static String getExtractedPath(WebPackageInfo item) {
        int pos = item.getInstallDir().lastIndexOf("/");
        return getTempDirPath() + item.getInstallDir().substring(pos + 1);
    }

    /**
     * Decodes percent escapes with the platform default charset, and also turns '+' into a space.
     */
    public static String toFileUri(String path) {
        return URLDecoder.decode("file://" + WebPackageManager.getRootDir() + path);
    }

    /**
     * A download finish clears busy, drops the queue head and moves on. A sync finish clears busy
     * and notifies the callback. A fetch failure notifies the callback without touching the queue.
     */
    @MainThread
    public void onEventMainThread(EnumHolder event) {
        if (event.getType() == ConfigEvent.kFetchConfigsSucc) {
            onConfigsFetched();
        } else if (event.getType() == ConfigEvent.kFinishDownloadTask) {
            busy = false;
            pendingList.remove(0);
            processNext();
        } else if (event.getType() == ConfigEvent.kFinishShrinkTask) {
            busy = false;
            if (callback != null) {
                callback.onFinished();
            }
        } else if (event.getType() == ConfigEvent.kFetchConfigsFail) {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    public void setUpdateCallback(UpdateCallback cb) {
        callback = cb;
    }

    public void clearCallback() {
        callback = null;
    }

    public interface UpdateCallback {
        void onFinished();
    }

    @Override
    public void onNetworkChanged(boolean connected, int majorNetworkType, int subNetworkType) {
        checkUpdate(false);
    }
}
