package com.alvevel.spelling.hotfix;

import android.content.Context;

import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import java.io.File;

/**
 * Tinker's load reporter; a patch loaded at start records its apply id, and a load exception is
 * also reported with its root-cause stack trace.
 */
public class HotfixLoadReporter extends DefaultLoadReporter {

    public HotfixLoadReporter(Context context) {
        super(context);
    }

    @Override
    public void onLoadResult(File patchDirectory, int loadCode, long cost) {
        super.onLoadResult(patchDirectory, loadCode, cost);
        if (loadCode == ShareConstants.ERROR_LOAD_OK) {
            HotfixManager.recordApplyId();
        }
    }

    @Override
    public void onLoadException(Throwable e, int errorCode) {
        super.onLoadException(e, errorCode);
        NoOpReporter.reportMessage(HotfixUtils.stackTraceToString(e));
    }
}
