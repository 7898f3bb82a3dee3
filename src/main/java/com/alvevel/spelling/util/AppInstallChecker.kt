package com.alvevel.spelling.util

import android.content.Context

/**
 * 应用安装检测工具类
 */
object AppInstallChecker {

    /**
     * 通过启动 Intent 检测 com.alvevel.reading 是否已安装
     *
     * @param context 上下文
     * @return 是否已安装
     */
    fun isReadingAppInstalled(context: Context): Boolean {
        // A package with no launchable activity counts as not installed.
        val intent = context.packageManager.getLaunchIntentForPackage("com.alvevel.reading")
        return intent != null
    }
}
