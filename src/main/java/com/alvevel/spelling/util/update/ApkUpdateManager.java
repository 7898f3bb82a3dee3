/*
 * Drives the app self-update flow. checkForUpdate asks AppUpdateChecker for the latest version,
 * and onUpdateResult compares the answer with the stored UpdateInfo to choose a dialog, a settings
 * badge or nothing. Accepting a dialog leads through onButtonClick to downloadOrInstall, which
 * either opens the market or downloads the APK after permission checks. Download progress and
 * completion are posted to the handler as messages 2 and 1, which drive a progress notification
 * and then the installer. pendingUpdate is the state shared between the update check and the
 * button callback.
 */
package com.alvevel.spelling.util.update;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.weldalor.network.NotificationHelper;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.network.DownloadRequest;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;

/**
 * 升级管理器
 */

public class ApkUpdateManager implements
        SDAlertDlg.OnButtonClickListener,
        AppUpdateChecker.UpdateListener,
        DownloadRequest.ProgressListener,
        HttpTask.TaskCallback {
    @SuppressLint("StaticFieldLeak")
    private static ApkUpdateManager instance = null;

    /**
     * Fixed id, so each progress notify replaces the same notification and cancel removes it.
     */
    private final static int ID_UPDATE_NOTIFICATION = 1436421068;

    private final AppUpdateChecker updateChecker;
    private final NotificationManager notificationManager;
    private final RemoteViews remoteViews;
    private Notification notification;

    /**
     * Non-null while a download is running: set in downloadApk and cleared in onTaskFinished, it
     * keeps a second download from starting.
     */
    private DownloadRequest downloadTask;


    /**
     * Lazily created; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ApkUpdateManager getInstance() {
        if (instance == null) {
            instance = new ApkUpdateManager();
        }
        return instance;
    }

    public boolean isDownloading() {
        return downloadTask != null;
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Download finished successfully: remove the progress notification, then launch
                // the installer.
                case 1:
                    notificationManager.cancel(ID_UPDATE_NOTIFICATION);
                    installApk();
                    break;
                case 2: {
                    int displayLength = msg.arg1;
                    int currentLength = msg.arg2;
                    // Updates only while the download is incomplete, so a final callback with
                    // equal lengths changes nothing; on success message 1 cancels the
                    // notification.
                    if (currentLength < displayLength) {
                        // Built once on the first progress message and then reused; it shares
                        // remoteViews, so later updates only change its text and bar.
                        if (notification == null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = new Notification.Builder(AppController.instance().getApplication(), "picturebook").build();
                                notification = NotificationHelper.createBuilder(AppController.instance().getApplication(), false).build();
                            } else {
                                notification = new Notification.Builder(AppController.instance().getApplication()).getNotification();
                            }
                            notification.icon = AppController.instance().appIconResId();
                            notification.contentView = remoteViews;
                            notification.tickerText = AppController.instance().getApplication().getApplicationContext().getResources().getString(R.string.app_name);
                        }

                        // Text is the current size, a slash, then the total in short form; the bar
                        // uses the same two numbers as its maximum and progress.
                        String rate = Formatter.formatFileSize(AppController.instance().getApplication(), currentLength)
                                + "/"
                                + Formatter.formatShortFileSize(AppController.instance().getApplication(), displayLength);

                        remoteViews.setTextViewText(R.id.tvProgress, rate);
                        remoteViews.setProgressBar(R.id.pBar, displayLength, currentLength, false);

                        notificationManager.notify(ID_UPDATE_NOTIFICATION, notification);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Download and install both use this path, so they refer to the same file; the package name is
     * appended directly to the cache directory string.
     */
    private static String getApkPath() {
        return AppServices.getPathManager().getCacheDir() + AppController.instance().getApplication().getPackageName() + ".apk";
    }

    private static void installApk() {
        AndroidUtils.installApk(AppController.instance().getApplication(), AppController.instance().getApplication().getPackageName(), new File(getApkPath()));
    }

    private ApkUpdateManager() {
        updateChecker = AppUpdateChecker.getInstance();

        Context context = AppController.instance().getApplication().getApplicationContext();
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        remoteViews = new RemoteViews(AppController.instance().getApplication().getPackageName(), R.layout.notify_download_update_apk);
        remoteViews.setImageViewResource(R.id.ivNotifyIcon, AppController.instance().appIconResId());
    }

    /**
     * 检测app是否需要更新
     */
    public void checkForUpdate() {
        // The listener is this manager, so the response is delivered to onUpdateResult.
        updateChecker.requestVersionCheck();
        updateChecker.setListener(this);
    }

    public void downloadApk(final String url) {
        // Without storage permission, this asks for it from the current activity and retries this
        // method when it is granted; with no current activity it silently does nothing.
        if (!PermissionManager.getInstance().hasStoragePermission(AppController.instance().getApplication())) {
            if (BaseActivity.ActivityChecker.getCurrentActivity() == null) {
                return;
            }
            PermissionManager.getInstance().requestStoragePermission(BaseActivity.ActivityChecker.getCurrentActivity(), new PermissionManager.PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        downloadApk(url);
                    } else {
                        ToastUtils.showShort(R.string.permission_storage_deny_for_install);
                    }
                }
            });
            return;
        }

        // Install permission is checked before downloading; if it is missing, the user is sent
        // towards settings and no download starts, so the update must be triggered again
        // afterwards.
        if (!PermissionManager.getInstance().canInstallApps(AppController.instance().getApplication())) {
            requestInstallPermission();
        } else if (!isDownloading()) {
            String path = getApkPath();
            NetworkClient networkClient = AppServices.getNetworkClient();
            // This manager is both the finish callback and the progress listener, so results
            // arrive in onTaskFinished and onProgress.
            downloadTask = new DownloadRequest(url,
                    networkClient, path,
                    null,
                    false,
                    false,
                    this);
            downloadTask.setProgressListener(this);
            downloadTask.start();
            ToastUtils.showShort("开始下载...");
        }
    }

    private void requestInstallPermission() {
        // Shown over the current activity; OK opens the system settings for installing from
        // unknown sources, and cancel does nothing.
        SDAlertDlg.show(AppController.instance().getApplication().getString(R.string.permission_request_install),
                BaseActivity.ActivityChecker.getCurrentActivity(),
                new SDAlertDlg.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(boolean ok) {
                        if (ok) {
                            AndroidUtils.openUnknownSourcesSettings(AppController.instance().getApplication());
                        }
                    }
                });
    }

    /**
     * The update currently being offered; onButtonClick reads its URL, and each update result
     * replaces it.
     */
    private AppUpdateChecker.UpdateInfo pendingUpdate;
    /**
     * Does nothing when no activity is given; the title is "Version " plus the version name, and
     * the body is the details text.
     */
    public void showUpdateDialog(Activity attachedAct, AppUpdateChecker.UpdateInfo updateInfo, SDAlertDlg.OnButtonClickListener listener) {
        if (attachedAct != null) {
            SDAlertDlg.showWithMessage(
                    "Version " + updateInfo.verName,
                    updateInfo.details,
                    attachedAct, listener);
        }
    }

    /**
     * Same as showUpdateDialog, but uses the non-cancelable dialog variant.
     */
    public void showForceUpdateDialog(Activity attachedAct, AppUpdateChecker.UpdateInfo updateInfo, SDAlertDlg.OnButtonClickListener listener) {
        if (attachedAct != null) {
            SDAlertDlg.showNotCancelable("Version " + updateInfo.verName,
                    updateInfo.details,
                    attachedAct, listener);
        }
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        // Cleared first, so a new download may start even after a failure.
        downloadTask = null;
        if (task.response.success) {
            ToastUtils.showShort("下载完成请安装");
            // Installation is posted to the handler rather than run here, so it happens on the
            // handler's thread.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        } else {
            ToastUtils.showShort(task.response.errorMessage());
        }
    }

    public void downloadOrInstall(final String url) {
        // For that channel the app opens the market listing for this package instead of
        // downloading the APK itself.
        if (isYouxuepaiChannel()) {
            AndroidUtils.openMarket(AppController.instance().getApplication(), AppController.instance().getApplication().getPackageName());
        } else {
            downloadApk(url);
        }
    }

    @Override
    public void onUpdateResult(boolean success, boolean canUpdate, AppUpdateChecker.UpdateInfo updateInfo, String errMsg) {
        // 如果当前不需要更新，忽略一切状态
        if (!success || !canUpdate) {
            return;
        }

        // 清空预定版本
        pendingUpdate = null;
        AppUpdateChecker.UpdateInfo saved = AppUpdateChecker.UpdateInfo.load();
        // Example: the server offers 2.0 with alertone and nothing is stored, so it is shown and
        // saved. On the next check the same 2.0 alertone matches the stored copy, no branch
        // applies, and nothing is shown. The actions alert and force instead repeat on every
        // check.
        if (saved == null || saved.verName == null || !saved.verName.equals(updateInfo.verName)) {
            // 上次没有存储更新信息，或者版本号不同
            pendingUpdate = updateInfo;
        } else if (saved.verName.equals(updateInfo.verName) && !saved.action.equals(updateInfo.action)) {
            // 版本号相同，但是action变化了
            pendingUpdate = updateInfo;
        } else if (saved.action.equals("alert") || saved.action.equals("force")) {
            // 版本号相同，action中断过
            pendingUpdate = saved;
        }

        // 没有升级信息
        if (pendingUpdate == null) {
            return;
        }

        // alert and alertone show the same dialog, redone only sets the settings badge, and force
        // shows the non-cancelable one; any other action shows nothing but is still saved.
        switch (pendingUpdate.action) {
            case "alert": {
                // When MainActivity.Companion.getInstance() returns null the dialog is skipped,
                // yet the info is still saved below, so an alertone offer is then not shown again
                // for that version.
                showUpdateDialog(MainActivity.Companion.getInstance(), pendingUpdate, this);
                break;
            }
            case "alertone": {
                showUpdateDialog(MainActivity.Companion.getInstance(), pendingUpdate, this);
                break;
            }
            case "redone": {
                markBadge();
                break;
            }
            case "force": {
                showForceUpdateDialog(MainActivity.Companion.getInstance(), pendingUpdate, this);
                break;
            }
        }

        // The saved copy is what the comparison above reads on the next check.
        pendingUpdate.save();
    }

    @Override
    public void onProgress(int displayLength, int currentLength) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.arg1 = displayLength;
        msg.arg2 = currentLength;
        msg.sendToTarget();
    }

    @Override
    public void onButtonClick(boolean ok) {
        // Acts only on OK and only when an offer exists; this is the listener for every dialog
        // shown in onUpdateResult.
        if (ok && pendingUpdate != null) {
            downloadOrInstall(pendingUpdate.url);
        }
    }

    private boolean isYouxuepaiChannel() {
        String market = AppServices.getDeviceInfo().getChannel();
        return "youxuepai".equals(market);
    }

    // ----------- 更新红点 {{
    public boolean hasSettingBadge() {
        return isSettingBadgeSet();
    }

    public enum UpdateStatus {
        kAppUpdateStatus
    }

    /**
     * Stored in shared preferences, so the badge survives restarts until clearBadge is called.
     */
    public boolean isSettingBadgeSet() {
        return AppServices.getSharedPreferences().getBoolean("CUMW.SettingBadge", false);
    }

    private void markBadge() {
        SharedPreferences.Editor editor = AppServices.getSharedPreferences().edit();
        editor.putBoolean("CUMW.SettingBadge", true);
        editor.apply();

        // markBadge and clearBadge both post this event, so subscribers can re-read the badge
        // state.
        EventBus.getDefault().post(new EnumHolder(UpdateStatus.kAppUpdateStatus));
    }

    public void clearBadge() {
        SharedPreferences.Editor editor = AppServices.getSharedPreferences().edit();
        editor.putBoolean("CUMW.SettingBadge", false);
        editor.apply();

        EventBus.getDefault().post(new EnumHolder(UpdateStatus.kAppUpdateStatus));
    }
    // ----------- }}
}
