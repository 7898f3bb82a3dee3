package com.alvevel.spelling.hotfix;

import android.app.ActivityManager;
import android.content.Context;

import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

/**
 * Tinker's patch check, then the app's own preconditions (not blocked, enough heap, enough free
 * disk for the patch); the result code is reported.
 */
public class HotfixPatchListener extends DefaultPatchListener {
    private final int memoryClassMb;

    public HotfixPatchListener(Context context) {
        super(context);
        memoryClassMb = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    @Override
    protected int patchCheck(String path, String patchMd5) {
        int code = super.patchCheck(path, patchMd5);
        if (code == 0) {
            code = HotfixUtils.checkPrecondition(SharePatchFileUtil.getFileOrDirectorySize(new File(path)), memoryClassMb);
        }
        NoOpReporter.reportCode(code);
        return code;
    }
}
