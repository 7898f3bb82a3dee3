/*
 * Concrete Tinker application for this app: supplies the launcher and splash resources, then runs
 * AppController setup. During base-context attach it loads the OAID library and MultiDex, then
 * installs the hotfix. onCreate turns logging off and sets the shared instance before the parent
 * setup, which reads it, and starts Koin last with the app modules.
 */
package com.alvevel.spelling.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.support.multidex.MultiDex
import com.alvevel.spelling.R
import com.alvevel.spelling.hotfix.HotfixManager
import com.alvevel.spelling.util.Dimens
import com.obvalia.statistics.LifecycleTracker
import com.obvalia.utils.Logger
import com.obvalia.utils.device.OaidHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * 运行时，以下资源需要记录状态或者初始化
 * 1 MQ 联系客服，客服id (meiQiaCustomerServiceId)
 * 2 app 图标资源 (appIconResId, appShareLogoResId)
 * 3 闪屏图资源 (splashBottomResId)
 */
class ApplicationLike(application: Application?, tinkerFlags: Int, tinkerLoadVerifyFlag: Boolean, applicationStartElapsedTime: Long, applicationStartMillisTime: Long, tinkerResultIntent: Intent?) : AppController(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent) {

    override fun appIconResId() = R.mipmap.ic_launcher
    /**
     * Returns 0, so no rectangular icon resource is given.
     */
    override fun appRectIconResId() = 0
    override fun appShareLogoResId() = R.mipmap.ic_launcher
    override fun appShareLogoRectResId() = R.mipmap.ic_launcher
    override fun splashBottomResId() = R.drawable.splash_logo

    override fun onCreate() {
        Logger.setEnabled(false)
        // Must come before super.onCreate, because the parent's push setup reads
        // AppController.instance.
        AppController.instance = this
        super.onCreate()
        LifecycleTracker.init(application)
        Dimens.initScreenSize()
        org.koin.dsl.koinApplication { }
        // Koin is started after the parent setup, with the application context and the app module
        // list.
        startKoin { androidContext(application); modules(AppModules.getAppModules()) }
    }

    override fun onBaseContextAttached(base: Context) {
        super.onBaseContextAttached(base)
        OaidHelper.initLibrary(application)
        // MultiDex is installed before HotfixManager is set up and installs.
        MultiDex.install(base)
        // The application-like is handed to HotfixManager and retry is enabled before install
        // runs.
        HotfixManager.setApplicationLike(this)
        HotfixManager.setUpgradeRetryEnabled(true)
        HotfixManager.install(this)
    }
}
