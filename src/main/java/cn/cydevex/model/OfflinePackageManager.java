/*
 * Keeps offline web packages under the app's files/ops directory, with one subdirectory per
 * project holding numbered version directories, and turns offline URLs into local file paths or
 * remote fallbacks. init creates the directory. On a single-thread executor it may unpack bundled
 * asset zips, and then on the main thread it scans installed versions, checks them against
 * appinfo.json, loads the cached package list and requests a fresh one. A server list response
 * fills the "new" maps and starts downloads into "<version>_temp" directories. These are unzipped
 * and md5-checked on the executor, then renamed and recorded on the main thread. getProject reads
 * the same static maps to choose among onAvailable, onUpdating, onDowngrade and onFailed.
 */
package cn.cydevex.model;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import com.obvalia.log.LogReporter2;
import com.obvalia.network.DownloadRequest;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.network.NetworkMonitor;
import com.obvalia.network.NetworkUtils;
import com.obvalia.statistics.LifecycleTracker;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.IoUtils;
import com.obvalia.utils.RuntimeMode;
import com.obvalia.utils.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the maps below are shared by every caller and are touched from the
 * executor thread, network callbacks and the main thread.
 */
public class OfflinePackageManager {

    /**
     * Receives the outcome of getProject. For a non-null callback, each getProject call ends in
     * exactly one of onAvailable, onUpdating, onDowngrade or onFailed.
     */
    public interface ProjectCallback {

        /**
         * Called when the server marks the project as a forced update (upgrade type 2). The
         * callback is queued and later gets onUpdateFinished once the download ends, whether it
         * succeeded or failed.
         */
        void onUpdating(String projectName);

        /**
         * @param localPath 直接拼接加载 path 即可加载对应的网页
         */
        void onAvailable(String projectName,String localPath);

        /**
         * Called on the main thread from notifyUpdateFinished, once for each queued callback. The
         * queue for the project is removed before the calls are made.
         */
        void onUpdateFinished(String project);

        /**
         * @param url 支持直接加载的 url
         */
        void onDowngrade(String projectName,String url);

        /**
         * 不存在对应的 Project
         */
        void onFailed(String project);
    }

    /**
     * Notified on the main thread after commitDownload installs a version whose upgrade type is 3.
     */
    public interface ProjectUpdateListener {

        /**
         * 需要注意，回调可能存在重复的情况，需要自行去重
         */
        void onProjectChanged(String projectName);
    }

    /**
     * One thread runs asset unpacking and every unzip-and-verify job, so two unzips never run at
     * the same time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Package list entries for the list currently in use, keyed by project name. It is filled from
     * the cached oplist.json at startup and updated per project when a download is committed.
     */
    private static Map<String,MessageInfo> projectInfos = new ConcurrentHashMap<>();// <name,MessageInfo>
    /**
     * Per-project configuration (id, name, root URL, download policy, downgrade policy) for the
     * list currently in use, keyed by project name and maintained like projectInfos.
     */
    private static Map<String,ResourceInfo> projectConfigs = new ConcurrentHashMap<>(); // <name,ResourceInfo>

    /**
     * Replaced as a whole on each successful server response. getProject checks these maps first.
     */
    private static Map<String,MessageInfo> newProjectInfos = new ConcurrentHashMap<>();// <name,MessageInfo>
    private static Map<String,ResourceInfo> newProjectConfigs = new ConcurrentHashMap<>(); // <name,ResourceInfo>

    /**
     * Installed version per project directory. scanVersions sets it to the highest numbered
     * version, validateInstalled removes broken entries, and commitDownload updates it.
     */
    private static Map<String,Integer> localVersions = new ConcurrentHashMap<>(); // <name,version>
    /**
     * Version last handed to a caller through onAvailable. It is sent as pushversion when a pushed
     * project is reported.
     */
    private static Map<String,Integer> pushVersions = new ConcurrentHashMap<>(); // <name,version>

    /**
     * Written on the executor thread and read on the main thread, hence volatile.
     * requestPackageList does nothing until it is true.
     */
    private static volatile boolean initialized = false;

    /**
     * Callbacks waiting for a forced update, keyed by project name. notifyUpdateFinished drains
     * and removes each list.
     */
    private static Map<String,List<ProjectCallback>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * initDir runs synchronously on the caller's thread, so opsDir is set before any executor job
     * reads it. The main-thread post is queued only after unpacking finishes, so onInitComplete
     * sees the unpacked directories.
     */
    public static void init(boolean unpack) {
        initDir();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (unpack) {
                    unpackAssets();
                } else{
                    initialized = true;
                }
                // 启动之后，再进行检测版本上报
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onInitComplete();
                    }
                });
            }
        });
    }

    /**
     * The order matters: scanVersions fills localVersions, validateInstalled then prunes broken
     * installs, and loadOpList restores the cached list before the first refresh. The refresh is
     * not forced, but it passes the throttle because lastRequestTime starts at 0.
     */
    private static void onInitComplete() {
        scanVersions(new File(opsDir));
        validateInstalled();
        loadOpList();
        refreshPackageList(false);

        // Each move to the background asks for a refresh, subject to the five-minute throttle.
        LifecycleTracker.getInstance().addListener(new LifecycleTracker.ForegroundListener() {
            @Override
            public void onForeground() {

            }

            @Override
            public void onBackground() {
                refreshPackageList(false);
            }
        });

        // The listener is registered only when there is no network at startup. After that, each
        // reconnect forces a refresh that bypasses the throttle.
        if (!NetworkUtils.isNetworkConnected(AppContext.getContext())) {
            // 网络切换
            NetworkMonitor.addListener(new NetworkMonitor.NetworkChangeListener() {
                @Override
                public void onNetworkChanged(boolean isConnected, int networkType, int networkSubtype) {
                    if (isConnected) {
                        refreshPackageList(true);
                    }
                }
            });
        }
    }

    /**
     * Maps a project directory name to the inner project name found in the bundled assets.
     * buildVersionPairs uses it as the project id when no configuration is known for that project.
     */
    private static Map<String,String> projectIds = new ConcurrentHashMap<>();

    /**
     * Expects the layout offlinepackage/<project>/<projectName>/<version>/<zip> and takes the
     * first entry at each level. For example, bundled version 5 with installed version 3 copies
     * the zip to ops/<project>/5, unzips it there and deletes the zip, while an installed version
     * of 5 or more is left alone.
     */
    private static void unpackAssets() {
        AssetManager assetManager = AppContext.getContext().getAssets();
        try {
            String[] projects = assetManager.list("offlinepackage");

            for (String project : projects) {
                String projectName = assetManager.list("offlinepackage/" + project)[0];
                String version = assetManager.list("offlinepackage/" + project + "/" + projectName)[0];
                String assetName = assetManager.list("offlinepackage/" + project + "/" + projectName + "/" + version)[0];
                String assetPath = "offlinepackage/" + project + "/" + projectName + "/" + version + "/" + assetName;
                // -1 means nothing is installed, so any bundled version of 0 or more gets
                // unpacked.
                int localVersion = readLocalVersion(new File(opsDir + File.separator + project));
                if (localVersion < Integer.parseInt(version)) {
                    File projectDir = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" + File.separator + project + File.separator + version);
                    if (!projectDir.exists()) {
                        projectDir.mkdirs();
                    }
                    File tempZip = new File(projectDir,project + "_" + version + ".zip");
                    FileUtils.copyAssetToFile(assetManager,assetPath,tempZip);
                    IoUtils.unzip(tempZip.getAbsolutePath(),projectDir.getAbsolutePath());
                    projectIds.put(project,projectName);
                    if (tempZip.exists()) {
                        tempZip.delete();
                    }
                }
            }
        } catch (Exception e) {
            // One exception stops the loop for all remaining projects, but the finally block still
            // sets initialized so list requests are not blocked.
            e.printStackTrace();
        } finally {
            initialized = true;
        }
    }

    /**
     * Parses the last saved server response into the current maps with realtimeRequest false, so
     * no downloads start from cached data.
     */
    private static void loadOpList() {
        File file = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" + File.separator + "oplist.json");
        if (file.exists()) {
            JSONObject object = FileUtils.readJsonObject(file,"utf-8");
            parseOpList(object,false);
        }
    }

    /**
     * For each installed version, reads its appinfo.json. A missing or unparsable file removes the
     * version directory and forgets the project. Otherwise each listed resource must exist with
     * its recorded size, and a failed check removes the version as well. Only sizes are compared
     * here; md5 is checked only after a download.
     */
    private static void validateInstalled() {
        for (String project : localVersions.keySet()) {
            File appInfoFile = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" +
                    File.separator + project + File.separator + localVersions.get(project) + File.separator + "appinfo.json");
            JSONObject object = FileUtils.readJsonObject(appInfoFile,"utf-8");
            if (object == null){
                // appinfo文件不存在 应该直接删除
                deleteRecursive(appInfoFile.getParentFile());
                if(projectIds.containsKey(project)) {
                    projectIds.remove(project);
                }
                localVersions.remove(project);
            } else {
                JSONArray array = object.optJSONArray("resources");
                // A missing or empty resources array keeps the version without any file checks.
                if (array != null && array.length() > 0) {
                    // The record's fields are reused: key holds the relative path, time the size,
                    // url the md5 and path the "key" tag. verifyResources reads only key and time.
                    List<TimedRecord> infos = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.optJSONObject(i);
                        if(jo != null) {
                            TimedRecord info = new TimedRecord();
                            String name = jo.optString("name");//相对路径
                            int size = jo.optInt("size");//文件大小
                            String md5 = jo.optString("md5");
                            String tag = jo.optString("key");
                            info.setKey(name);
                            info.setTime(size);
                            info.setUrl(md5);
                            info.setPath(tag);
                            infos.add(info);
                        }
                    }

                    String projectDir = appInfoFile.getParent();
                    boolean allExist = verifyResources(projectDir,infos);
                    if (!allExist) {
                        localVersions.remove(project);
                        deleteRecursive(new File(projectDir));
                        if(projectIds.containsKey(project)) {
                            projectIds.remove(project);
                        }
                        LogReporter2.logModule("offline_package","启动后校验不通过 projectName "+project);
                    }
                }
            }
        }
    }

    /**
     * Returns true for an empty list. Otherwise it returns false at the first file that is missing
     * or whose length differs from the recorded size; for example, a recorded size of 1024 against
     * a 1000-byte file gives false.
     */
    private static boolean verifyResources(String projectDir,List<TimedRecord> infos) {
        if (!infos.isEmpty()){
            for (TimedRecord info : infos) {
                String filePath = projectDir +File.separator + info.getKey();
                File file = new File(filePath);
                if(file.exists() && file.length() == info.getTime()){
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Absolute path of files/ops, set by initDir and read by scanVersions, unpackAssets and
     * clearOps.
     */
    private static String opsDir;

    /**
     * Failures are logged and swallowed, which leaves opsDir unset.
     */
    private static void initDir() {
        try {
            opsDir = AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops";
            File file = new File(opsDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            LogReporter2.logModule("offline_package"," initDir error " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * For each project directory, records the highest numbered version (the first after the
     * descending sort) and deletes every other version directory. For example, versions 3, 7 and 5
     * record 7 and delete 3 and 5. Plain files such as oplist.json give a null list and are
     * skipped.
     */
    private static void scanVersions(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                List<File> versionDirs = listVersionDirs(f.getAbsolutePath());
                if (versionDirs != null) {
                    int index = 0;
                    for (File v : versionDirs) {
                        if (index == 0) {
                            int version = Integer.parseInt(v.getName());
                            localVersions.put(f.getName(), version);
                        } else {
                            // 需要删掉
                            deleteRecursive(v);
                        }
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Returns the highest version number under the project directory, or -1 when the directory is
     * missing or holds no versions.
     */
    private static int readLocalVersion(File file) {
        if (!file.exists()) {
            return -1;
        } else {
            List<File> versionDirs = listVersionDirs(file.getAbsolutePath());
            if (versionDirs == null) {
                return -1;
            }
            return versionDirs.size() > 0 ? Integer.parseInt(versionDirs.get(0).getName()) : -1;
        }
    }

    /**
     * Builds the (project id, version) pairs sent in the list request. The id comes from the
     * current configuration when one is known and from projectIds otherwise. Projects known to
     * neither are left out of the request.
     */
    private static List<Pair<String, Integer>> buildVersionPairs() {
        List<Pair<String, Integer>> pairs = new ArrayList<>();
        for (String key : localVersions.keySet()) {
            if (projectConfigs.containsKey(key)) {
                ResourceInfo info = projectConfigs.get(key);
                if (info == null) {
                    continue;
                }
                pairs.add(new Pair<String, Integer>(info.getKey(), localVersions.get(info.getLabel())));
            } else if(projectIds.containsKey(key)){
                pairs.add(new Pair<String, Integer>(projectIds.get(key),localVersions.get(key)));
            }
        }
        return pairs;
    }

    /**
     * Deletes depth-first, removing files and subdirectories before the directory itself. A null
     * or missing path does nothing. For a plain file, listFiles returns null and the file itself
     * is deleted.
     */
    private static void deleteRecursive(File dir){
        if(dir != null && dir.exists()){
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        deleteRecursive(f);
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * Time in milliseconds of the last list request attempt, used by the five-minute throttle.
     */
    private static long lastRequestTime = 0;

    /**
     * Removes the whole ops tree, including the cached oplist.json. The in-memory maps are not
     * touched.
     */
    public static void clearOps() {
        File file = new File(opsDir);
        deleteRecursive(file);
    }

    /**
     * Returns null when the path is not a directory. Otherwise the entries are sorted by numeric
     * name in descending order, so index 0 is the newest; 10 sorts before 9, which a text sort
     * would not do.
     */
    private static List<File> listVersionDirs(String path) {
        File file = new File(path);
        List<File> versionDirs = null;

        if (file.exists() && file.isDirectory()) {
            versionDirs = collectVersionDirs(path, new ArrayList<File>());
            if (versionDirs != null && versionDirs.size() > 0) {
                Collections.sort(versionDirs, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareVersions((File) o1, (File) o2);
                    }

                    public int compareVersions(File f1, File f2) {
                        int v1 = Integer.parseInt(f1.getName());
                        int v2 = Integer.parseInt(f2.getName());
                        if (v1 < v2) {
                            return 1;
                        } else if (v1 == v2) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            }
        }
        return versionDirs;
    }

    /**
     * Lists the entries of root and, as a side effect, deletes any entry whose name contains
     * "temp", including leftover "<version>_temp" download directories. This runs whenever
     * versions are listed, even from readLocalVersion during unpacking.
     */
    private static List<File> collectVersionDirs(String root,List<File> dirs) {
       File dirFile = new File(root);
       if (dirFile.isDirectory()) {
           File[] files = dirFile.listFiles();
           if (files != null) {
               for (File file : files) {
                   if (file.getName().contains("temp")) {
                       // 清除所有的temp后缀文件
                       deleteRecursive(file);
                   } else {
                       dirs.add(file);
                   }
               }
           }
       }
       return dirs;
    }

    /**
     * Asks for the list without a pushed project. forced bypasses the five-minute throttle.
     */
    public static void refreshPackageList(boolean forced) {
        requestPackageList(forced,"");
    }

    /**
     * Does nothing before initialized is set, and does nothing within five minutes of the last
     * attempt unless forced. For example, a non-forced call four minutes after the last one is
     * skipped and one at five minutes proceeds. lastRequestTime is updated even when building the
     * parameters throws.
     */
    private static void requestPackageList(boolean forced, String pushedProjectId) {
        long now = System.currentTimeMillis();
        if (forced || now - lastRequestTime >= 5 * 60 * 1000) {
            if (initialized) {
                NetworkClient client = NetworkClient.getInstance(AppContext.getContext());
                try {
                    JSONObject params = new JSONObject();
                    params.put("product", AppContext.getContext().getPackageName() + "_android");

                    JSONArray projects = new JSONArray();
                    for (Pair<String, Integer> pair : buildVersionPairs()) {
                        JSONObject project = new JSONObject();
                        project.put("projectid", pair.first);
                        project.put("version", pair.second);
                        projects.put(project);
                    }

                    // The push fields are added only when an id is given. pushversion is taken
                    // from pushVersions, then from localVersions, and is 0 when neither holds the
                    // project.
                    if (!TextUtils.isEmpty(pushedProjectId)) {
                        String pushedProjectName = findProjectName(pushedProjectId);
                        int pushVerion = 0;
                        if (!TextUtils.isEmpty(pushedProjectName)) {
                            if (pushVersions.containsKey(pushedProjectName)) {
                                pushVerion = pushVersions.get(pushedProjectName);
                            } else if (localVersions.containsKey(pushedProjectName)) {
                                pushVerion = localVersions.get(pushedProjectName);
                            }
                        }
                        params.put("pushprojectid", pushedProjectId);
                        params.put("pushversion", pushVerion);
                    }

                    params.put("projects", projects);

                    LogReporter2.logModuleMessage("offline_package","    requestPackagesList ");

                    // The response is handled asynchronously in handleListResponse.
                    client.postJsonAsync("/base/app/h5/package/list", params, new NetworkClient.HttpRequest.ResultCallback() {
                        @Override
                        public void onResult(NetworkClient.HttpResult httpResult) {
                            handleListResponse(httpResult);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                lastRequestTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Scans the current configurations for a matching project id and returns that project's name,
     * or "" when none matches.
     */
    private static String findProjectName(String pushedProjectId) {
        String name;
        for (String s : projectConfigs.keySet()) {
            ResourceInfo resourceInfo = projectConfigs.get(s);
            if (resourceInfo.getKey().equals(pushedProjectId)) {
                name = resourceInfo.getLabel();
                return name;
            }
        }
        return "";
    }

    /**
     * Builds fresh maps from "ent.items" (version info) and "ext.projectinfos" (configuration),
     * keyed by project name, so for a repeated name the last entry wins. A missing section yields
     * an empty map that still replaces the previous one. When realtimeRequest is true, the "new"
     * maps are replaced and downloads are checked; otherwise only the current maps are replaced. A
     * null json changes nothing.
     */
    private static void parseOpList(JSONObject json, boolean realtimeRequest) {
        if (json != null) {
            Map<String, MessageInfo> tempInfos = new ConcurrentHashMap<>();
            Map<String, ResourceInfo> tempConfigs = new ConcurrentHashMap<>();
            JSONObject entJs = json.optJSONObject("ent");
            if (entJs != null) {
                JSONArray array = entJs.optJSONArray("items");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.optJSONObject(i);
                        if (jo != null) {
                            MessageInfo info = new MessageInfo();
                            String projectId = jo.optString("projectid");//项目ID
                            String projectName = jo.optString("name");//项目名称
                            int version = jo.optInt("latestversion");//最新版本号
                            int state = jo.optInt("upgradetype");//升级类型
                            String fullUrl = jo.optString("fullurl");//全量包url
                            String fullMd5 = jo.optString("fullmd5");//全量包md5
                            String incrementalUrl = jo.optString("incrementalurl");//增量包url
                            String incrementalMd5 = jo.optString("incrementalmd5");//增量包md5
                            // Field mapping read by the rest of the class: title holds the project
                            // id, body the name, kind the latest version, size the upgrade type,
                            // url the full package URL, path the full md5, name the incremental
                            // URL and tag the incremental md5.
                            info.setTitle(projectId);
                            info.setBody(projectName);
                            info.setKind(version);
                            info.setSize(state);
                            info.setUrl(fullUrl);
                            info.setPath(fullMd5);
                            info.setName(incrementalUrl);
                            info.setTag(incrementalMd5);

                            tempInfos.put(projectName, info);
                        }
                    }
                }
            }

            JSONObject extJs = json.optJSONObject("ext");
            if (extJs != null) {
                JSONArray array = extJs.optJSONArray("projectinfos");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.optJSONObject(i);
                        if (jo != null) {
                            ResourceInfo info = new ResourceInfo();
                            String projectId = jo.optString("projectid");//项目ID
                            String projectName = jo.optString("name");//项目名称
                            String rootUrl = jo.optString("root");//项目url
                            int state = jo.optInt("downloadpolicy");//项目下载策略
                            String remark = jo.optString("downgradepolicy");//备注（降级策略）

                            // Field mapping: key holds the project id, label the name, localPath
                            // the root URL, state the download policy and remark the downgrade
                            // policy.
                            info.setKey(projectId);
                            info.setLabel(projectName);
                            info.setLocalPath(rootUrl);
                            info.setState(state);
                            info.setRemark(remark);

                            tempConfigs.put(projectName, info);
                        }
                    }
                }
            }

            if (realtimeRequest) {
                newProjectConfigs = tempConfigs;
                newProjectInfos = tempInfos;
                checkUpdates(tempInfos);
            } else {
                projectConfigs = tempConfigs;
                projectInfos = tempInfos;
            }
        }
    }

    /**
     * Picks projects whose latest version is above the installed one (-1 when none is installed)
     * and whose download policy is 0. For example, installed 4 with latest 5 is downloaded, and
     * latest 4 is skipped. Policy-1 projects wait until getProject asks for them.
     */
    private static void checkUpdates(Map<String, MessageInfo> infos) {
        List<MessageInfo> downloadList = new ArrayList<>();
        for (String name : infos.keySet()) {
            MessageInfo info = infos.get(name);
            int version = -1;
            if (localVersions.containsKey(info.getBody())) {
                version = localVersions.get(info.getBody());
            }

            if (info.getKind() > version) {
                // 符合下载要求的下载
                ResourceInfo resourceInfo = newProjectConfigs.get(info.getBody());
                if (resourceInfo != null && resourceInfo.getState() == 0) {
                    downloadList.add(info);
                }
            }
        }
        downloadUpdates(downloadList);
    }

    /**
     * For each entry, downloads the incremental package if it has a URL, otherwise the full
     * package, and skips the entry when both URLs are empty. The zip goes to
     * ops/<name>/<version>_temp.
     */
    private static void downloadUpdates(List<MessageInfo> downloadList) {
        if (downloadList != null && !downloadList.isEmpty()) {
            for (final MessageInfo info : downloadList) {
                String url = info.getName(); // 默认选择增量包下载
                if (TextUtils.isEmpty(url)) {
                    url = info.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                }
                final String projectName = info.getBody();
                final File opsBase = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops");
                final File projectDir = new File(opsBase.getAbsolutePath() + File.separator + projectName + File.separator + info.getKind() + "_temp");
                final File tempZip = new File(projectDir, projectName + "_" + info.getKind() +  ".zip");

                // Rejects project names whose canonical path leaves the ops directory, such as
                // ones containing "..", before any directory is created.
                if (!isInsideDir(opsBase, projectDir) || !isInsideDir(projectDir, tempZip)) {
                    LogReporter2.logModule("offline_package"," invalid project name " + projectName);
                    continue;
                }

                // An existing temp directory means a download for this version is already under
                // way or left over, so the same version is not fetched twice.
                if (!projectDir.exists()){
                    projectDir.mkdirs();
                } else {
                    continue;
                }
                LogReporter2.logModuleMessage("offline_package"," projectDir mkdirs ?  "+projectDir.exists()+ " projectDir "+projectDir.getAbsolutePath());

                LogReporter2.logModuleMessage("offline_package"," downloadOP  start  " + info.getBody());

                final String downloadUrl = url;
                new DownloadRequest(url, NetworkClient.getInstance(AppContext.getContext()), tempZip.getAbsolutePath(),
                        new HttpTask.TaskCallback() {
                            @Override
                            public void onTaskFinished(HttpTask task) {
                                // On success, unzipping is handed to the executor and status 1 is
                                // reported. On failure, waiting callbacks are released and the
                                // temp directory is deleted so a later attempt can create it
                                // again.
                                if (task.response.success) {
                                    LogReporter2.logModuleMessage("offline_package"," downloadOP success  "+info.getBody()+" tempZip exist ? "+tempZip.exists()+" temZip path  "+tempZip.getAbsolutePath());
                                    unzipAndVerify(tempZip.getAbsolutePath(), projectDir.getAbsolutePath(),info);
                                    reportStatus(1, info.getTitle(), 0, info.getKind());
                                } else {
                                    LogReporter2.logModule("offline_package"," downloadOP error " + task.response.errorMessage() +" url " + downloadUrl);
                                    notifyUpdateFinished(info);
                                    deleteRecursive(projectDir);
                                }
                            }
                        }).start();
            }
        }
    }

    /**
     * Free space on the data partition in whole megabytes, rounded down by integer division. For
     * example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, which is reported as 3 MB.
     */
    public static String getStorageInfo(){
        StatFs state = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = state.getBlockSize();
        long availableBlocks = state.getAvailableBlocks();
        long availableSize = blockSize * availableBlocks/1024/1024;

        return availableSize+" MB";
    }

    /**
     * Runs on the executor. If the final version directory already exists, the temp download is
     * discarded. Otherwise the zip is unzipped in place and deleted, and the contents are
     * verified, then committed or removed.
     */
    private static void unzipAndVerify(final String filePath, final String unZipDir, final MessageInfo info) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File tempDir = new File(unZipDir);
                    if (tempDir.exists() && new File(filePath).exists()) {
                        // The final directory is the temp path without "_temp"; for example,
                        // ops/app/6_temp becomes ops/app/6.
                        String descDir = unZipDir.replace("_temp", "");
                        if (new File(descDir).exists()) {
                            // 文件已存在 直接删除
                            deleteRecursive(new File(unZipDir));
                        }else {
                            LogReporter2.logModuleMessage("offline_package","  unzip start "+ "filePath " +filePath+"  unZipDir "+unZipDir);
                            IoUtils.unzip(filePath, unZipDir);
                            File tempZip = new File(filePath);
                            if (tempZip.exists()) {
                                tempZip.delete();
                            }

                            // Verification also fills in files missing from an incremental package
                            // by copying them from the installed version.
                            boolean checkValid = verifyUnzipped(unZipDir, info.getBody());
                            if (checkValid) {
                                LogReporter2.logModuleMessage("offline_package","  checkValid true ");
                                int localVerision = 0;
                                if (localVersions.containsKey(info.getBody())) {
                                    localVerision = localVersions.get(info.getBody());
                                }
                                // Reports status 2 with the old version, which is 0 when nothing
                                // is installed.
                                reportStatus(2, info.getTitle(), localVerision, info.getKind());
                                commitDownload(unZipDir, descDir, info);
                            } else {
                                deleteRecursive(new File(unZipDir));
                                LogReporter2.logModule("offline_package"," checkValid 校验失败 "+ " filePath " +filePath+"  unZipDir  "+unZipDir);
                            }
                            // Both posts go to the main looper, and commitDownload was posted
                            // first, so waiting callbacks run after localVersions already holds
                            // the new version.
                            notifyUpdateFinished(info);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deleteRecursive(new File(unZipDir));
                    notifyUpdateFinished(info);
                    LogReporter2.logModule("offline_package"," unZip error " + e.toString() +" "+" unZipDir "+unZipDir+" "+ " filePath " +filePath+" RomAvailableSize  "+getStorageInfo());
                }
            }
        });
    }

    /**
     * Runs on the main thread. It renames the temp directory to its version directory, records the
     * new version, and moves the info and its new configuration into the current maps. The
     * previous version directory stays on disk until scanVersions removes it at the next start.
     */
    private static void commitDownload(final String unZipDir, final String descDir, final MessageInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new File(unZipDir).renameTo(new File(descDir));
                LogReporter2.logModuleMessage("offline_package","  desc exist ?  "+new File(descDir).exists());
                // 从临时文件夹 --> json中读取出来的版本号命名文件夹
                localVersions.put(info.getBody(), info.getKind());
                LogReporter2.logModuleMessage("offline_package","  projects update project  "+ info.getBody() +"  version " +info.getKind());
                projectInfos.put(info.getBody(), info);
                projectConfigs.put(info.getBody(), newProjectConfigs.get(info.getBody()));

                // Upgrade type 3 notifies the update listener.
                if (info.getSize() == 3) {
                    if (projectUpdateListener != null) {
                        projectUpdateListener.onProjectChanged(info.getBody());
                    }
                }
            }
        });
    }

    /**
     * On the main thread, removes the callback queue for the project and calls onUpdateFinished
     * once on each entry. It does nothing when no callback is waiting.
     */
    private static void notifyUpdateFinished(final MessageInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pendingCallbacks.containsKey(info.getBody())) {
                    for (ProjectCallback projectCallback : pendingCallbacks.remove(info.getBody())) {
                        LogReporter2.logModuleMessage("offline_package"," onUpdateFinish project "+ info.getBody());
                        projectCallback.onUpdateFinished(info.getBody());
                    }
                }
            }
        });
    }

    /**
     * 解压后文件校验，校验是否完整
     */
    private static boolean verifyUnzipped(String unZipDir, String key) {
        // Each resource in appinfo.json must either exist in the unzipped directory with a
        // matching md5, or exist in the installed version with a matching md5, in which case it is
        // copied in. A missing appinfo.json, a path outside the directory, a mismatch or any
        // exception returns false.
        String appInfoPath = unZipDir + File.separator + "appinfo.json";
        File appInfoFile = new File(appInfoPath);
        if (!appInfoFile.exists()) {
            LogReporter2.logModule("offline_package"," checkValid 校验失败  appInfo不存在 ");
            return false;
        }

        try {
            JSONObject jsonObject = FileUtils.readJsonObject(appInfoFile, "utf-8");
            JSONArray array = jsonObject.optJSONArray("resources");
            // A missing resources array throws inside the try, so it also returns false.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                String name = jo.optString("name");
                String md5 = jo.optString("md5");
                String filePath = unZipDir + File.separator + name;
                File file = new File(filePath);
                // Names that resolve outside the unzip directory, such as "../x", fail
                // verification.
                if (!isInsideDir(new File(unZipDir), file)) {
                    LogReporter2.logModule("offline_package"," checkValid 校验失败  路径无效 " + name);
                    return false;
                }
                if (file.exists()) {
                    String fileMd5 = FileUtils.computeMd5(file);
                    if (!fileMd5.equals(md5)) {
                        LogReporter2.logModule("offline_package"," checkValid 校验失败  md5不相同 " +file.getAbsolutePath());
                        return false;
                    }
                } else {
                    // 文件不存在,从老版本里面copy
                    String version = String.valueOf(localVersions.get(key));
                    File oldVersionDir = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" +
                            File.separator + key + File.separator + version);
                    File oldFile = new File(oldVersionDir.getAbsolutePath() + File.separator + name);
                    if (!isInsideDir(oldVersionDir, oldFile)) {
                        LogReporter2.logModule("offline_package"," checkValid 校验失败  路径无效 " + name);
                        return false;
                    }
                    if (oldFile.exists()) {
                        String fileMd5 = FileUtils.computeMd5(oldFile);
                        if (!fileMd5.equals(md5)) {
                            LogReporter2.logModule("offline_package"," checkValid 校验失败  老版本文件存在但是md5不相同 " +oldFile.getAbsolutePath());
                            return false;
                        }
                        if (!new File(filePath).getParentFile().exists()){
                            new File(filePath).getParentFile().mkdirs();
                        }
                        // Copying makes the new version directory complete on its own, so the old
                        // version can be removed later.
                        FileUtils.copyFile(oldFile, new File(filePath));
                    } else {
                        LogReporter2.logModule("offline_package"," checkValid 校验失败  老版本文件不存在 " +oldFile.getAbsolutePath());
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogReporter2.logModule("offline_package"," checkValid error " + e.toString());
            return false;
        }
    }

    /**
     * On success, parses the list as a realtime update and then overwrites the cached oplist.json
     * for the next start. Failures with error code 0 or 1001 are not logged.
     */
    private static void handleListResponse(NetworkClient.HttpResult httpResult) {
        try {
            if (httpResult.success) {
                JSONObject jsonObject = httpResult.data;
                LogReporter2.logModuleMessage("offline_package"," offline package list success " +jsonObject.toString());
                parseOpList(jsonObject, true);
                File file = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" + File.separator + "oplist.json");
                if (file.exists()) {
                    file.delete();
                }
                FileUtils.writeJsonObject(jsonObject, file ,"utf-8");
            } else {
                if (httpResult.errorCode!=0 && httpResult.errorCode!= 1001){
                    LogReporter2.logModule("offline_package"," offline package list fail " +httpResult.responseBody+" errorCode " + httpResult.errorCode+ " errMsg "+httpResult.errorMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogReporter2.logModule("offline_package"," parseResult error " + e.toString());
        }
    }

    /**
     * Expects the offline scheme followed by project/path with an optional query. The query is
     * dropped, the project is the text before the first "/", and the path is the rest including
     * its leading slash. For example, "<scheme>shop/index.html?a=1" gives project "shop" and path
     * "/index.html". A forced refresh is started first but completes asynchronously, so the
     * decision below uses the maps as they are now. A null callback does nothing, not even the
     * refresh.
     */
    public static void getProject(final String url, final ProjectCallback callback) {
        LogReporter2.logModuleMessage("offline_package"," getProject "+url);
        if (callback != null) {
            refreshPackageList(true);
            if (!TextUtils.isEmpty(url) && url.startsWith("palfishoffline://")) {
                String temp = url.replace("palfishoffline://", "");
                int index2 = temp.indexOf("?");
                // Only a "?" after position 0 is stripped.
                if (index2 > 0){
                    temp = temp.substring(0,index2);
                }
                int index = temp.indexOf("/");
                // Without a "/", onFailed receives a message instead of a project name.
                if (index < 0){
                    callback.onFailed(" url wrong ! " + temp);
                    return;
                }
                final String project = temp.substring(0, index);
                final String path = temp.substring(index);

                // null when no server list has arrived since startup, in which case the current
                // maps decide.
                final MessageInfo info = newProjectInfos.get(project);

                if (info != null) {
                    // When the installed version is at least the latest one, the local copy is
                    // served and its version is recorded in pushVersions.
                    if (localVersions.containsKey(project) && info.getKind() <= localVersions.get(project)) {
                        LogReporter2.logModuleMessage("offline_package"," 2 onAvailable project " + project);
                        callback.onAvailable(project,buildLocalPath(project, path));
                        pushVersions.put(project, localVersions.get(project));
                    } else {
                        LogReporter2.logModuleMessage("offline_package",
                                " !projects.containsKey(project)  "+!localVersions.containsKey(project)+
                                "");
                        if (localVersions.containsKey(project)){
                            LogReporter2.logModuleMessage("offline_package",
                                    "   newInfo.getLatestVersion() > projects.get(project)  "+ (info.getKind() > localVersions.get(project))+
                                    "   newInfo.getLatestVersion() "+ info.getKind()+
                                    "   projects.get(project) "+localVersions.get(project)+
                                    "");
                        }

                        if (!newProjectConfigs.containsKey(project)) {
                            LogReporter2.logModuleMessage("offline_package"," onProjectNotExist 2 " + project);
                            callback.onFailed(project);
                        } else {
                            ResourceInfo resourceInfo = newProjectConfigs.get(project);
                            // Download policy 1 downloads on demand, unless a temp directory for
                            // that version already exists.
                            if (resourceInfo.getState() == 1) {
                                File projectDir = new File(AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" + File.separator + project + File.separator + info.getKind() + "_temp");
                                if (!projectDir.exists()) {
                                    downloadUpdates(Collections.singletonList(info));
                                }
                            }

                            // Forced updates make the caller wait: the callback is queued and
                            // released by notifyUpdateFinished.
                            if (info.getSize() == 2) {
                                // size = 2 表示强制更新
                                if (!pendingCallbacks.containsKey(project)) {
                                    pendingCallbacks.put(project, new ArrayList<ProjectCallback>());
                                }
                                pendingCallbacks.get(project).add(callback);
                                LogReporter2.logModuleMessage("offline_package","  onUpdating project " + project);
                                callback.onUpdating(project);
                            } else {
                                //当 size 不为 2 表示可更新但是不强更
                                if (localVersions.containsKey(project)){
                                    LogReporter2.logModuleMessage("offline_package"," 1 onAvailable project " + project);
                                    callback.onAvailable(project,buildLocalPath(project, path));
                                    pushVersions.put(project, localVersions.get(project));
                                } else {
                                    LogReporter2.logModuleMessage("offline_package"," 1 onDowngrade project " + project);
                                    callback.onDowngrade(project, buildNewProjectUrl(project, path));
                                }
                            }
                        }
                    }
                } else {
                    // With no fresh list, an installed copy is served, then a remote URL from the
                    // current configuration, and onFailed is called when the project is known to
                    // neither.
                    if(localVersions.containsKey(project)) {
                        LogReporter2.logModuleMessage("offline_package","  3 onAvailable project "+project);
                        callback.onAvailable(project, buildLocalPath(project, path));
                        pushVersions.put(project, localVersions.get(project));
                    } else if(projectConfigs.containsKey(project)) {
                        LogReporter2.logModuleMessage("offline_package","  2 onDowngrade project "+project);
                        callback.onDowngrade(project, buildProjectUrl(project, path));
                    } else {
                        LogReporter2.logModuleMessage("offline_package"," onProjectNotExist 3 " + project);
                        callback.onFailed(project);
                    }
                }
            } else {
                callback.onFailed(" url wrong ! " + url);
            }
        }
    }

    /**
     * Adds a trailing slash to the root from the new configuration when it lacks one; for example,
     * root R, project shop and path /a.html give R/shop/a.html. An empty root gives "".
     */
    private static String buildNewProjectUrl(String project, String path) {
        String root = newProjectConfigs.get(project).getLocalPath();
        if (!TextUtils.isEmpty(root)) {
            if (!root.endsWith("/")) {
                root = root + "/";
            }
            return root + project + path;
        }
        return "";
    }

    /**
     * Same as buildNewProjectUrl but reads the current configuration.
     */
    private static String buildProjectUrl(String project, String path) {
        String root = projectConfigs.get(project).getLocalPath();
        if (TextUtils.isEmpty(root)) {
            return "";
        } else {
            if (!root.endsWith("/")) {
                root = root + "/";
            }
            return root + project + path;
        }
    }

    /**
     * Gives files/ops/<project>/<installed version><path>. The path from getProject starts with
     * "/", so the two parts join correctly.
     */
    private static String buildLocalPath(String project, String path) {
        return  AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "ops" +
                File.separator + project + File.separator + localVersions.get(project) + path;
    }

    /**
     * Skipped when the project id is empty or the new version is 0. Otherwise it builds the GET
     * query on the main thread and ignores the result. Callers use status 1 after a download and
     * status 2 after verification.
     */
    private static void reportStatus(final int status, final String projectId, final int oldVersion, final int newVersion) {
        if (!TextUtils.isEmpty(projectId) && newVersion != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String settings = "/statistics/report?";
                    settings += "uid=" + RuntimeMode.getCurrentRecord().getUserId();
                    settings += "&src=" + DeviceInfo.getModelType();
                    settings += "&dt=0";
                    settings += "&did=" + RuntimeMode.getHelper().getDeviceId();
                    settings += "&product=" + AppContext.getContext().getPackageName() + "_android";//产品名称
                    settings += "&projectid=" + projectId;//项目id
                    settings += "&obsoleteversion=" + oldVersion;//老版本号
                    settings += "&currentversion=" + newVersion;//新版本号
                    settings += "&business=app_h5package";//业务
                    settings += "&status=" + status;

                    NetworkClient.getInstance(AppContext.getContext()).getAsync(settings, null, new NetworkClient.HttpRequest.ResultCallback() {
                        @Override
                        public void onResult(NetworkClient.HttpResult httpResult) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Called from commitDownload for upgrade type 3. When it is null, no notification is sent.
     */
    private static ProjectUpdateListener projectUpdateListener;

    /**
     * Canonical paths resolve ".." and symbolic links. The separator is appended so that a base of
     * /ops/app does not match /ops/app2, and a file equal to the base returns false. An
     * IOException returns false, which rejects the path.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
