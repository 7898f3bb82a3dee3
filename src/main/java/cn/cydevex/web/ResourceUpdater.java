/*
 * Keeps downloaded web resource packages on disk in step with a list of WebPackageInfo, doing the
 * file work in BackgroundTasks. syncItems writes the list as the manifest through WebConfigStore,
 * deletes top-level directories that no item installs into, then posts kFinishShrinkTask.
 * removeItem deletes an item's zip and extracted copy, then downloads the item again. A downloaded
 * zip is unzipped into the temp directory, moved into its install directory and recorded in the
 * store. Each finished download posts kFinishDownloadTask once, success or not.
 */
package cn.cydevex.web;

import android.content.Context;

import de.greenrobot.event.EventBus;

import com.obvalia.network.BackgroundTask;
import com.obvalia.network.DownloadRequest;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.IoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdater {
    private Context context;
    private WebConfigStore store;

    public static ResourceUpdater create(WebConfigStore store, Context context) {
        return new ResourceUpdater(store, context);
    }

    public ResourceUpdater(WebConfigStore store, Context context) {
        this.store = store;
        this.context = context;
    }

    public void syncItems(List<WebPackageInfo> infos) {
        new SyncTask(infos).execute();
    }

    private void saveManifest(List<WebPackageInfo> items) {
        try {
            // Empties the temp directory before the manifest is written.
            IoUtils.deleteChildren(WebPackageManager.getTempDirPath());
            HashMap<String, WebPackageInfo> hash = new HashMap<String, WebPackageInfo>();

            JSONObject json = new JSONObject();
            JSONArray itemsArray = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                WebPackageInfo item = items.get(i);
                itemsArray.put(item.toJson());
                // Keyed by install directory; items that share a directory collapse into one
                // entry, which is all deleteStaleFiles looks up.
                hash.put(item.getInstallDir(), item);
            }
            json.put(WebPackageManager.itemsKey, itemsArray);
            store.postJson(json);
            deleteStaleFiles(hash);
        } catch (JSONException e) {

        } finally {
            // Posted in finally, so listeners hear that the shrink finished even when building the
            // JSON fails.
            postFinishShrink();
        }
    }

    /**
     * Checks only direct children of the root. A child is kept if it is the config file, the temp
     * directory, or matches an install dir written as separator plus name; e.g. child "game" is
     * kept when an item's install dir is "/game".
     */
    private void deleteStaleFiles(HashMap<String, WebPackageInfo> hash) {
        File rootDir = new File(WebPackageManager.getRootDir());
        if (rootDir.exists() && rootDir.isDirectory()) {
            String[] children = rootDir.list();
            if (children != null)   {
                for (String child : children) {
                    if (!child.equals(WebConfigStore.fileName) &&
                            !child.equals(WebPackageManager.tempDirName) &&
                            !hash.containsKey(File.separator + child)) {
                        IoUtils.deleteRecursively(WebPackageManager.resolvePath(File.separator + child));
                    }
                }
            }
        }
    }

    public void removeItem(WebPackageInfo item) {
        new RemoveTask(item).execute();
    }

    private void downloadItem(final WebPackageInfo item) {
        DownloadRequest request = new DownloadRequest(
                item.getUrl(),
                NetworkClient.getInstance(context),
                WebPackageManager.getZipPath(item),
                new HttpTask.TaskCallback() {
                    @Override
                    public void onTaskFinished(HttpTask task) {
                        // Only a successful download goes on to install; a failure posts
                        // kFinishDownloadTask here, as installItem does on its own path.
                        if (task.response.success) {
                            new InstallTask(item).execute();
                        }
                        else {
                            postFinishDownload();
                        }
                    }
                });
        request.start();
    }

    private void installItem(WebPackageInfo item) {
        String zipPath = WebPackageManager.getZipPath(item);
        String tempDir = WebPackageManager.getTempDirPath();

        try {
            // Extracts into the temp directory, and moveFileIntoPlace then looks for the result at
            // getExtractedPath(item).
            IoUtils.unzip(zipPath, tempDir);
            moveFileIntoPlace(item);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Deletes the zip and posts the finish event whether the unzip or the move failed or
            // not.
            File zipFile = new File(zipPath);
            zipFile.delete();
            postFinishDownload();
        }
    }

    private void moveFileIntoPlace(WebPackageInfo item) {
        String dirPath = WebPackageManager.resolvePath(item.getInstallDir());
        String extractedPath = WebPackageManager.getExtractedPath(item);

        File dirFile = new File(dirPath);
        File extractedFile = new File(extractedPath);

        // Deletes any previous install before the rename; the store records the item only when
        // renameTo succeeds.
        if (dirFile.exists()) {
            IoUtils.deleteRecursively(dirFile.getAbsolutePath());
        }
        // Creates the parent directories, since File.renameTo does not create missing parents.
        dirFile.getParentFile().mkdirs();
        if (extractedFile.renameTo(dirFile)) {
            store.postPackage(item);
        }
    }

    private void postFinishDownload() {
        EventBus.getDefault().post(new EnumHolder(WebPackageManager.ConfigEvent.kFinishDownloadTask));
    }

    private void postFinishShrink() {
        EventBus.getDefault().post(new EnumHolder(WebPackageManager.ConfigEvent.kFinishShrinkTask));
    }

    private class InstallTask extends BackgroundTask {
        private WebPackageInfo item;

        public InstallTask(WebPackageInfo item) {
            this.item = item;
        }

        @Override
        protected void runInBackground() {
            installItem(item);
        }

        @Override
        protected void onPostExecute() {
        }
    }

    private class SyncTask extends BackgroundTask {
        private List<WebPackageInfo> items;
        public SyncTask(List<WebPackageInfo> items) {
            this.items = items;
        }

        @Override
        protected void runInBackground() {
            saveManifest(items);
        }

        @Override
        protected void onPostExecute() {
        }
    }

    private class RemoveTask extends BackgroundTask {
        private WebPackageInfo item;

        public RemoveTask(WebPackageInfo item) {
            this.item = item;
        }

        @Override
        protected void runInBackground() {
            File file = new File(WebPackageManager.getZipPath(item));
            if (file.exists()) {
                file.delete();
            }
            file = new File(WebPackageManager.getExtractedPath(item));
            if (file.exists()) {
                IoUtils.deleteRecursively(WebPackageManager.getExtractedPath(item));
            }
        }

        @Override
        protected void onPostExecute() {
            // Runs after the old files are deleted, so removeItem always ends in a fresh download
            // of the same item.
            downloadItem(item);
        }
    }
}
