/*
 * Drives the hotfix flow on top of the Tinker patching library. install registers Tinker once and
 * creates the patch directory. fetchHotfixConfig asks the server whether a patch exists, stores
 * its details in HotfixInfo and hands off to downloadAndApplyPatch, which downloads the patch,
 * checks its MD5 and passes the file to Tinker. recordDownloadId, recordLoadId and recordApplyId
 * advance one stage each, persisting ids through HotfixUtils. Each stage reads the id saved by the
 * stage before it, so they take effect in download, load, apply order, and each new stage is
 * reported once to the statistics endpoint.
 */
package com.alvevel.spelling.hotfix;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.obvalia.network.DownloadRequest;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.network.NetworkUtils;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.RuntimeMode;
import com.obvalia.utils.device.DeviceInfo;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class HotfixManager {

    /**
     * Guards against registering Tinker more than once per process.
     */
    private static boolean installed = false;

    /**
     * install does not set this field, so setApplicationLike must be called before any method that
     * reads it.
     */
    private static ApplicationLike applicationLike;
    /**
     * Set by ensureHotfixDir; downloadAndApplyPatch builds paths from it, so install must run
     * before a config fetch.
     */
    private static String hotfixDir;

    public static void setApplicationLike(ApplicationLike applicationLike) {
        HotfixManager.applicationLike = applicationLike;
    }

    public static void setUpgradeRetryEnabled(boolean enabled) {
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(enabled);
    }

    /**
     * Google play 渠道，不进行热更新
     */
    private static boolean isGooglePlayChannel() {
        // Compared ignoring case, so any capitalisation of the channel name turns hotfixing off.
        String channel = AppServices.getDeviceInfo().getChannel();
        return channel.equalsIgnoreCase("googleplay");
    }

    public static void install(ApplicationLike applicationLike) {
        // Runs on every call, even when Tinker is already installed, so hotfixDir is always set.
        ensureHotfixDir(applicationLike);
        if (!installed) {
            HotfixLoadReporter loadReporter = new HotfixLoadReporter(applicationLike.getApplication());
            HotfixPatchListener patchListener = new HotfixPatchListener(applicationLike.getApplication());
            UpgradePatch upgradePatch = new UpgradePatch();
            TinkerInstaller.install(
                    applicationLike,
                    loadReporter,
                    new DefaultPatchReporter(applicationLike.getApplication()),
                    patchListener,
                    HotfixResultService.class,
                    upgradePatch);
            installed = true;
        }
    }

    private static void ensureHotfixDir(ApplicationLike applicationLike) {
        // Resolves to the app's internal files directory plus "hotfix".
        hotfixDir = applicationLike.getApplication().getFilesDir().getAbsolutePath() + File.separator + "hotfix";
        File hotfixDirFile = new File(hotfixDir);
        if (!hotfixDirFile.exists()) {
            hotfixDirFile.mkdirs();
        }
    }

    public static void fetchHotfixConfig(Context context) {
        // This check returns before any request is built, so such builds never contact the hotfix
        // config endpoint.
        if (isGooglePlayChannel()) {
            return;
        }
        NetworkClient networkClient = NetworkClient.getInstance(context);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("product", context.getPackageName() + "_android");
            jsonObject.put("imei", DeviceUtils.getImei(context));
            // Network type is sent as 1 on Wi-Fi and 0 on anything else.
            jsonObject.put("nettype", NetworkUtils.isWifiConnected(context) ? 1 : 0);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("sdk", Build.VERSION.SDK_INT);
            networkClient.postJsonAsync("/base/app/hotfix/config", jsonObject, new NetworkClient.HttpRequest.ResultCallback() {
                @Override
                public void onResult(NetworkClient.HttpResult httpResult) {
                    // Failed responses, a missing "ent" object or ishotfix=false all end here
                    // silently, leaving HotfixInfo unchanged.
                    if (httpResult.success && null != httpResult.data) {
                        JSONObject patchInfo = httpResult.data.optJSONObject("ent");
                        if (null != patchInfo) {
                            boolean isHotfix = patchInfo.optBoolean("ishotfix");
                            if (isHotfix) {
                                // A missing hotfixid defaults to -1, which the check below
                                // rejects.
                                long hotfixId = patchInfo.optLong("hotfixid", -1);
                                String detail = patchInfo.optString("detail");
                                String link = patchInfo.optString("link");
                                String md5 = patchInfo.optString("md5");
                                // All three values must be present; for example, hotfixid 7 with a
                                // link and an MD5 passes, but the same response with an empty md5
                                // is dropped.
                                if (hotfixId >= 0 && !TextUtils.isEmpty(link) && !TextUtils.isEmpty(md5)) {
                                    HotfixInfo.setHotfixId(hotfixId);
                                    HotfixInfo.setDetail(detail);
                                    HotfixInfo.setLink(link);
                                    HotfixInfo.setMd5(md5);
                                    downloadAndApplyPatch();
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void downloadAndApplyPatch() {
        // With hotfixid 7 this gives "<filesDir>/hotfix/7.apk", so each patch id maps to a single
        // file.
        final String patchPath = hotfixDir + "/" + HotfixInfo.getHotfixId() + ".apk";
        final File patchFile = new File(patchPath);
        // A patch whose id is already recorded as loaded is not downloaded or applied again.
        if (HotfixUtils.getLoadId(applicationLike.getApplication()) == HotfixInfo.getHotfixId()) {
            return;
        }
        // A matching download id means this file already passed the MD5 check earlier, so it is
        // handed to Tinker again without downloading.
        if (HotfixUtils.getDownloadId(applicationLike.getApplication()) == HotfixInfo.getHotfixId()) {
            // 此补丁已下载过
            TinkerInstaller.onReceiveUpgradePatch(applicationLike.getApplication(), patchPath);
            return;
        }

        NetworkClient networkClient = AppServices.getNetworkClient();
        DownloadRequest downloadRequest = new DownloadRequest(HotfixInfo.getLink(), networkClient, patchPath, null, false, false, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask httpTask) {
                // The file on disk must hash to the server's MD5; on a mismatch nothing is
                // recorded or applied, and the download id is left unchanged.
                if (httpTask.response.success && SharePatchFileUtil.getMD5(patchFile).equals(HotfixInfo.getMd5())) {
                    // Recorded before applying, so a later fetch of the same id takes the re-apply
                    // path above instead of downloading again.
                    recordDownloadId(HotfixInfo.getHotfixId());
                    File hotfixDirFile = new File(hotfixDir);
                    File[] files = hotfixDirFile.listFiles();
                    if (null != files) {
                        for (File file : files) {
                            // Every other file in the directory is removed, leaving only the
                            // verified patch.
                            if (!file.getAbsolutePath().equals(patchPath)) { //删除之前已下载的补丁包
                                file.delete();
                            }
                        }
                    }
                    TinkerInstaller.onReceiveUpgradePatch(applicationLike.getApplication(), patchPath);
                }
            }
        });
        downloadRequest.setProgressListener(new DownloadRequest.ProgressListener() {
            @Override
            public void onProgress(int totalSize, int progressSize) {

            }
        });
        downloadRequest.start();
    }

    /**
     * Reports status 1 and saves the id only when it differs from the stored download id, so
     * repeated calls for one patch report once.
     */
    public static void recordDownloadId(long hotfixId) {
        if (HotfixUtils.getDownloadId(applicationLike.getApplication()) != hotfixId) {
            reportStatus(1, hotfixId);
            HotfixUtils.saveDownloadId(applicationLike.getApplication(), hotfixId);
        }
    }

    public static void recordLoadId() {
        // Load takes over whatever id the download stage saved; ids of 0 or below, including the
        // default -1, are ignored.
        long hotfixId = HotfixUtils.getDownloadId(applicationLike.getApplication());
        if (hotfixId > 0 && HotfixUtils.getLoadId(applicationLike.getApplication()) != hotfixId) {
            reportStatus(2, hotfixId);
            HotfixUtils.saveLoadId(applicationLike.getApplication(), hotfixId);
        }
    }

    public static void recordApplyId() {
        // Copies the loaded id into HotfixInfo, so the in-memory id matches the patch that Tinker
        // loaded.
        long hotfixId = HotfixUtils.getLoadId(applicationLike.getApplication());
        HotfixInfo.setHotfixId(hotfixId);
        // Status 3 is reported and saved only once per loaded id, under the same rule as the other
        // stages.
        if (hotfixId > 0 && HotfixUtils.getApplyId(applicationLike.getApplication()) != hotfixId) {
            reportStatus(3, hotfixId);
            HotfixUtils.saveApplyId(applicationLike.getApplication(), hotfixId);
        }
    }

    private static void reportStatus(final int status, final long hotfixId) {
        // Builds and sends the report from the main thread, whatever thread the stage was recorded
        // on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                long uid = RuntimeMode.getCurrentRecord().getUserId();
                StringBuilder urlBuilder = new StringBuilder("/statistics/report?uid=");
                urlBuilder.append(uid);
                urlBuilder.append("&src=").append(DeviceInfo.getModelType());
                // The dt parameter is always 0.
                urlBuilder.append("&dt=").append(0);
                urlBuilder.append("&did=").append(RuntimeMode.getHelper().getDeviceId());
                urlBuilder.append("&product=").append(applicationLike.getApplication().getPackageName()).append("_android");
                urlBuilder.append("&business=").append("app_hotfix");
                urlBuilder.append("&version=").append(ServerApi.getWebToken());
                urlBuilder.append("&hotfixid=").append(hotfixId);
                urlBuilder.append("&status=").append(status);
                NetworkClient networkClient = NetworkClient.getInstance(applicationLike.getApplication());
                String url = urlBuilder.toString();
                // The response is ignored; a failed report is not retried.
                networkClient.getAsync(url, (LinkedHashMap) null, new NetworkClient.HttpRequest.ResultCallback() {
                    @Override
                    public void onResult(NetworkClient.HttpResult httpResult) {
                    }
                });
            }
        });
    }


}
