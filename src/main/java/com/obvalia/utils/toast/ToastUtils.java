/*
 * Entry point for showing toasts from anywhere. After register(), it tracks the latest activity
 * through lifecycle callbacks and uses it as the context for ToastFactory. Calls made before
 * registration, with empty text, or while no activity is tracked do nothing.
 */
package com.obvalia.utils.toast;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 用于统一显示toast风格.
 */
public class ToastUtils implements Application.ActivityLifecycleCallbacks {

    private ToastUtils() {

    }

    // 系统弹窗Toast是否使用每个版本的api进行兼容
    public static boolean compatEnabled = false;

    /**
     * Set on create, start and resume, so it follows whichever activity most recently reached one
     * of those states. It is cleared only when that same activity is destroyed.
     */
    public Activity currentActivity;

    /**
     * The holder idiom builds the instance on the first getInstance call, and class initialization
     * guarantees that happens once.
     */
    private static class InstanceHolder {
        private static final ToastUtils INSTANCE = new ToastUtils();
    }

    private static ToastUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Activities that already exist when this runs are only picked up on their next start or
     * resume.
     */
    public static void register(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(getInstance());
    }

    public static void showShort(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (getInstance().currentActivity != null) {
            ToastFactory.make(getInstance().currentActivity, text, Toast.LENGTH_SHORT).show();
        }

    }

    public static void showLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (getInstance().currentActivity != null) {
            ToastFactory.make(getInstance().currentActivity, text, Toast.LENGTH_LONG).show();
        }


    }

    public static void showShort(int resId) {
        if (getInstance().currentActivity != null) {
            // Resolves the string through the current activity, then reuses the text path,
            // including its empty-text check.
            ToastUtils.showShort(getInstance().currentActivity.getResources().getString(resId));
        }
    }

    public static void showLong(int resId) {
        if (getInstance().currentActivity != null) {
            ToastUtils.showLong(getInstance().currentActivity.getResources().getString(resId));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compares identity, so destroying an older activity does not clear a newer current one.
        if (activity == this.currentActivity) {
            this.currentActivity = null;
        }
    }
}
