/*
 * Receives Tinker's patch result, records the load stage on the main thread and, on success,
 * deletes the raw patch file. When the inherited checkIfNeedKill says a restart is needed, it
 * kills the current process at once if the app is in the background. Otherwise it waits for the
 * next screen-off broadcast, after which the listener unregisters itself.
 */
package com.alvevel.spelling.hotfix;

import android.os.Handler;
import android.os.Looper;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.obvalia.statistics.LifecycleTracker;

import java.io.File;

/**
 * 自定义修复结果返回服务, 应用完成后，重启程序
 */
public class HotfixResultService extends DefaultTinkerResultService {

    @Override
    public void onPatchResult(final PatchResult result) {
        // A null result is ignored, and the patch service process is not killed.
        if (result == null) {
            return;
        }
        // kill patch service process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        // Posted to the main looper, so recordLoadId runs on the main thread rather than on this
        // service's callback thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess) {
                    HotfixManager.recordLoadId();
                }
            }
        });
        if (result.isSuccess) {
            File file = new File(result.rawPatchFilePath);
            deleteRawPatchFile(file);
            if (checkIfNeedKill(result)) {
                if (LifecycleTracker.getInstance().isInBackground()) {
                    // 在后台，直接重启
                    restartProcess();
                } else {
                    // 在前台, 待屏幕熄灭后重启
                    new HotfixUtils.ScreenOffListener(getApplicationContext(), new HotfixUtils.ScreenOffListener.ScreenOffCallback() {
                        @Override
                        public void onScreenOff() {
                            restartProcess();
                        }
                    });
                }
            }
        }
    }

    private void restartProcess() {
        // Kills this process outright by its own pid.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
