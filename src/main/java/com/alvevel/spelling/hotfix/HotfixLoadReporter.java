package com.alvevel.spelling.hotfix;

import android.content.Context;

import com.tencent.tinker.lib.reporter.DefaultLoadReporter;

/**
 * Tinker's load reporter; a load exception is also reported with its root-cause stack trace.
 */
public class HotfixLoadReporter extends DefaultLoadReporter {

    public HotfixLoadReporter(Context context) {
        super(context);
    }

    @Override
    public void onLoadException(Throwable e, int errorCode) {
        super.onLoadException(e, errorCode);
        NoOpReporter.reportMessage(HotfixUtils.stackTraceToString(e));
    }
}
