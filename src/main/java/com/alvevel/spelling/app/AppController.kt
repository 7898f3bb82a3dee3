/*
 * Sets up the Tinker-hosted application: a subclass supplies icon and splash resources, and
 * onCreate wires logging, accounts, routing, push, customer-service chat, web views, images, crash
 * reporting and caches. Push setup, Mei Qia chat and the disk cache run in every process, while
 * web views, image service, offline packages, hotfix, X5, crash reporting and the push receiver
 * run only in the main process. preloadBeforeEnterApp is a second, later phase that creates the
 * notification channel, restarts push and starts account, config, chat and download work. The
 * companion holds the shared instance, which must be assigned before onCreate because the push
 * setup reads it.
 */
package com.alvevel.spelling.app

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import cn.cydevex.callback.CallbackRegistry
import cn.cydevex.grayfeature.FeatureConfig
import cn.cydevex.leak.LeakCanaryHelper
import cn.cydevex.media.AndroidUtils
import cn.cydevex.media.DiskCacheManager
import cn.cydevex.media.service.ImageServiceHolder
import cn.cydevex.model.OfflinePackageManager
import cn.cydevex.web.WebPackageListLoader
import cn.cydevex.web.WebPackageManager
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase
import cn.cydevex.webview.WebViewManager
import cn.weldalor.network.NotificationHelper
import cn.weldalor.push.a.PushManager
import cn.weldalor.push.b.ObserverRegistry
import com.alvevel.spelling.R
import com.alvevel.spelling.account.AccountRouteRegistrar
import com.alvevel.spelling.activity.main.MainActivity
import com.alvevel.spelling.api.ServerApi
import com.alvevel.spelling.app.notify.FunctionNotifyManager
import com.alvevel.spelling.hotfix.HotfixManager
import com.alvevel.spelling.messaging.ImMessageModule
import com.alvevel.spelling.navigation.WebPageController
import com.alvevel.spelling.navigation.WebPageDelegate
import com.alvevel.spelling.navigation.WebRouteRegistrar
import com.alvevel.spelling.productaudioplay.VideoListRouteRegistrar
import com.alvevel.spelling.push.PushBinder
import com.alvevel.spelling.push.PushReceiver
import com.alvevel.spelling.thirdpart.ThirdPartRouteRegistrar
import com.alvevel.spelling.thirdpart.TencentShareManager
import com.alvevel.spelling.user.ModifyNickNameRoute
import com.alvevel.spelling.user.achievement.AchievementRouter
import com.alvevel.spelling.util.AppLaunchHandler
import com.alvevel.spelling.util.DebugEnvHelper
import com.analytics.agent.EventAgent
import com.meiqia.core.MQManager
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.activity.MQConversationActivity
import com.meiqia.meiqiasdk.callback.MQActivityLifecycleCallback
import com.meiqia.meiqiasdk.util.MQConfig
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.tinker.entry.DefaultApplicationLike
import com.obvalia.account.AccountManager
import com.obvalia.account.DefaultAccountEnvironment
import com.obvalia.account.NonceLogin
import com.obvalia.account.onekey.OneKeyLogin
import com.obvalia.image.UserInfo
import com.obvalia.network.HostSwitcher
import com.obvalia.utils.AppContext
import com.obvalia.utils.AppEditionChecker
import com.obvalia.utils.AppInfoUtils
import com.obvalia.utils.Logger
import com.obvalia.utils.PathManager
import com.obvalia.utils.RuntimeMode
import com.obvalia.utils.device.DeviceInfo
import com.obvalia.utils.toast.ToastUtils

/**
 * 运行时，以下资源需要记录状态或者初始化
 * 1 MQ 联系客服，客服id (meiQiaCustomerServiceId)
 * 2 app 图标资源 (appIconResId, appShareLogoResId)
 * 3 闪屏图资源 (splashBottomResId)
 */
abstract class AppController(application: Application?, tinkerFlags: Int, tinkerLoadVerifyFlag: Boolean, applicationStartElapsedTime: Long, applicationStartMillisTime: Long, tinkerResultIntent: Intent?) : DefaultApplicationLike(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent) {

    /**
     * Subclasses return resource ids; appIconResId is read during onCreate, through
     * initPushReceiver.
     */
    abstract fun splashBottomResId(): Int
    abstract fun appIconResId(): Int
    abstract fun appRectIconResId(): Int
    abstract fun appShareLogoResId(): Int
    abstract fun appShareLogoRectResId(): Int

    /**
     * 美洽客服ID
     */
    fun meiQiaCustomerServiceId(): Long = 10169983

    /**
     * Each call returns a new AppEditionChecker; nothing is cached.
     */
    fun getAppConfig(): AppEditionChecker {
        return AppEditionChecker()
    }

    override fun onCreate() {
        super.onCreate()
        DeviceInfo.modelType = 9
        AppContext.setContext(application)
        DebugEnvHelper.applyEnv(application)

        // The account manager is stored in RuntimeMode before the route modules are registered and
        // dispatched.
        RuntimeMode.currentRecord = AccountManager.getInstance(DefaultAccountEnvironment())
        initModules()
        PathManager.getInstance().setContext(application)

        ServerApi.init(application)
        // Called after ServerApi.init, so the reporter gets a URL from an initialized ServerApi.
        com.obvalia.log.LogReporter2.init(application, ServerApi.buildUrlWithHost(""))

        val isMainProcess = AndroidUtils.isMainProcess(application)
        // CookieSyncManager is only created below Lollipop (API 21).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(application)
        }
        // Runs in every process; the companion initPush reads instance, so a subclass must set
        // AppController.instance before calling super.onCreate.
        initPush()
        initMeiQiaSDK()

        // Non-main processes stop here and only get the disk cache, loading style and host
        // switcher set below.
        if (isMainProcess) {
            initWebViewController()
            // The image service is set up before getImageService().init runs further down.
            val builder = ImageServiceHolder.Builder()
            builder.setImageService(AppServices.getImageService())
            ImageServiceHolder.setInstance(builder.build())
            LeakCanaryHelper.init(application)
            // The offline-package observer is registered before OfflinePackageManager.init, so it
            // is in place when the manager starts.
            ObserverRegistry.register("offline_package", OfflinePackageListener)
            OfflinePackageManager.init(ServerApi.isOnline())
            WebPackageManager.init(application, WebPackageListLoader(application))
            OneKeyLogin.init(application, "YOUR_APP_KEY")
            HotfixManager.fetchHotfixConfig(application)
            QbSdk.initX5Environment(application, null)
            initBugReport()
            initPushReceiver()
            FeatureConfig.getInstance().init(application)
            AppServices.getImageService().init(application)
            AppServices.getReloadListener().registerListener()
            ToastUtils.register(application)
            TencentShareManager.getInstance()
        }
        DiskCacheManager.getInstance().init(application, AppServices.getNetworkClient())
        PullToRefreshBase.defaultLoadingStyle = PullToRefreshBase.LoadingStyle.SUBMARINE
        HostSwitcher.getInstance().init(application)
    }

    /**
     * Login refresh callback: on success the crash reporter is tagged with the current user id; on
     * failure nothing changes.
     */
    object CrashUserIdListener : NonceLogin.LoginCallback {
        override fun onResult(success: Boolean, message: String?) {
            if (success) {
                CrashReport.setUserId(AppServices.getAccountManager().userId.toString())
            }
        }
    }

    /**
     * Registers nine handlers, each under its own key, then dispatches them all at once, so every
     * handler is registered before any is dispatched.
     */
    private fun initModules() {
        val registry = CallbackRegistry.getInstance()
        registry.register("user", ModifyNickNameRoute())
        registry.register("account", AccountRouteRegistrar())
        registry.register("web", WebRouteRegistrar())
        registry.register("message", ImMessageModule())
        registry.register("app", RouteRegistrar())
        registry.register("commodity", AchievementRouter())
        registry.register("weixin", ThirdPartRouteRegistrar())
        registry.register("video", VideoListRouteRegistrar())
        registry.register("util", AppLaunchHandler())
        registry.dispatchAll()
    }

    /**
     * Starts the Mei Qia SDK with the app id from resources and hooks the chat page lifecycle to
     * the account, notifications and the app chat manager.
     */
    private fun initMeiQiaSDK() {
        MQConfig.init(application, application.getString(R.string.mei_qia_app_id), MeiQiaStartListener())
        MQConfig.setActivityLifecycleCallback(object : MQActivityLifecycleCallback {

            override fun onActivityStarted(activity: MQConversationActivity) {

            }

            // When the chat page opens, the notification posted under the service id is cancelled,
            // and the chat with that service user is marked read in the push manager.
            override fun onActivityResumed(activity: MQConversationActivity) {
                Logger.debug("打开美洽聊天页面")
                // The notification id is the service id converted to Int.
                NotificationHelper.cancelNotification(activity, meiQiaCustomerServiceId().toInt())
                val chatMessage = AppServices.getChatManager().getChatInfo(UserInfo(meiQiaCustomerServiceId(), 1))
                // If there is no chat info or no handler, the chat is not entered, but the service
                // is still opened.
                if (chatMessage != null) {
                    val chatSession = AppServices.getChatManager().getChatHandler(chatMessage)
                    if (chatSession != null) {
                        AppServices.getChatManager().enterChat(chatSession)
                    }
                }
                MQManager.getInstance(activity).openService()
            }

            override fun onActivityPaused(activity: MQConversationActivity) {
                Logger.debug("美洽聊天页面退到后台")
            }

            override fun onActivityStopped(activity: MQConversationActivity) {

            }

            // The chat client is bound to the logged-in user id when the page is created, before
            // it is resumed.
            override fun onActivityCreated(activity: MQConversationActivity, bundle: Bundle?) {
                Logger.debug("创建美洽聊天页面完成")
                MQManager.getInstance(activity).setCurrentClient(AppServices.getAccountManager().userId.toString(), null)
            }

            // Pairs with openService on resume: the service is closed and the client marked
            // offline when the page goes away.
            override fun onActivityDestroyed(activity: MQConversationActivity) {
                Logger.debug("销毁美洽聊天页面完成")
                MQManager.getInstance(activity).closeService()
                MQManager.getInstance(activity).setClientOffline()
            }

            override fun onActivitySaveInstanceState(activity: MQConversationActivity, outState: Bundle) {
            }
        })
    }

    /**
     * Builds one web view config (portrait only, blue back icon, white nav bar, 12 dp right
     * padding converted to pixels) and hands it to the WebViewManager with the app page controller
     * and delegate.
     */
    private fun initWebViewController() {
        val config = WebViewManager.WebViewConfig()
        config.landscapeAllowed = false
        config.backIconRes = R.drawable.nav_back_blue
        config.shareIconRes = R.drawable.commodity_share
        config.navBackgroundColor = ContextCompat.getColor(application, R.color.white)
        config.defaultTextColor = ContextCompat.getColor(application, R.color.text_color_33)
        config.paddingRight = AndroidUtils.dpToPx(12f, application)
        config.punchDetail = true
        WebViewManager.getInstance().init(WebPageController(), WebPageDelegate(null, null), config)
    }

    /**
     * Starts the analytics agent with uncaught-exception capture and debug mode off, then the
     * crash reporter with channel, version and package name from a UserStrategy.
     */
    private fun initBugReport() {
        EventAgent.init(application, "YOUR_ANALYTICS_APP_KEY", com.b.a.a.g.a(application))
        EventAgent.setCatchUncaughtExceptions(false)
        EventAgent.setDebugMode(false)
        CrashReport.setIsDevelopmentDevice(application, false)
        val strategy = CrashReport.UserStrategy(application)
        strategy.setAppChannel(AppServices.getDeviceInfo().channel)
        strategy.appVersion = ServerApi.getWebToken()
        strategy.appPackageName = application.packageName
        CrashReport.initCrashReport(application, kBuglyAppId, false, strategy)
    }

    /**
     * Registers the dynamic push receiver and binds the push binder, then has push notifications
     * open MainActivity with the subclass icon and the app name as title.
     */
    private fun initPushReceiver() {
        PushReceiver.registerDynamicReceiver(application)
        PushBinder.getInstance().bind()
        ObserverRegistry.setCallbackTarget(MainActivity::class.java, appIconResId(), "${application.getString(R.string.app_name)}")
    }

    /**
     * Has no members of its own; it is only registered with ObserverRegistry under
     * "offline_package".
     */
    object OfflinePackageListener : ObserverRegistry.Callback2

    /**
     * Saves whether Mei Qia started in the "mei_qia_started" preference; the last callback wins,
     * so a later failure overwrites an earlier success.
     */
    class MeiQiaStartListener : OnInitCallback {

        override fun onSuccess(clientId: String) {
            AppServices.getSharedPreferences().edit().putBoolean("mei_qia_started", true).apply()
        }

        override fun onFailure(errorCode: Int, message: String) {
            AppServices.getSharedPreferences().edit().putBoolean("mei_qia_started", false).apply()
        }

    }

    /**
     * 启动之前进行的初始化
     */
    fun preloadBeforeEnterApp() {
        // Must run after onCreate, because it uses services and instance that onCreate sets up.
        doInit()
    }

    private fun doInit() {
        val notificationChannelName = application.resources.getString(R.string.app_name)
        // The channel name is the app name string, under the fixed id NotificationChannelID.
        NotificationHelper.createChannels(application, NotificationChannelID, notificationChannelName)
        // Second push start after the one in onCreate, this time after the notification channel
        // exists.
        initPush()
        AppServices.getMemberInfoManager().getSelfMember()
        // Refreshes the login; CrashUserIdListener tags crash reports with the user id when it
        // succeeds.
        AppServices.getAccountManager().refreshLogin(CrashUserIdListener)
        AppServices.getOnlineConfig().fetch()
        AppServices.getChatManager().startPolling()
        AppServices.getResourceDownloader().downloadAll()
        com.alvevel.spelling.util.DeviceInfo.getInstance(application).initOaidGray()
        FunctionNotifyManager.getInstance().reset()
    }

    companion object {

        /**
         * Charset name for cached data.
         */
        const val kDataCacheCharset = "GBK"
        /**
         * Set by the subclass before super.onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppController
        const val kAppTypeStudent = 1
        const val kAppTypeTeacher = 2
        const val kAppTypeJunior = 3
        const val kAppTypePictureBook = 4

        const val kCateCustomer = 1
        const val kCateServicer = 2

        /**
         * Starts at 0, which matches none of the kAppType constants (1 to 4).
         */
        private var sAppType = 0
        private const val kBuglyAppId = "YOUR_BUGLY_APP_ID"
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, i.e. seven days.
         */
        private const val kFileCacheTimeMills = 7 * 24 * 60 * 60 * 1000L

        @JvmStatic
        fun isServicer() = AppServices.getAccountManager().length == kCateServicer

        protected fun getAppType() = sAppType

        const val NotificationChannelID = "picturebook"

        @JvmStatic
        fun appType() = getAppType()

        @JvmStatic
        fun instance(): AppController = instance

        /**
         * Builds the route and install-id URLs from ServerApi, initializes PushManager with
         * package and version name, then enables and starts it; it depends on instance being
         * assigned.
         */
        private fun initPush() {
            val routeUrl = ServerApi.buildUrl("/route/route")
            val installUrl = ServerApi.buildUrl("/route/installid")
            PushManager.init(instance.application, instance.application.packageName,
                    AppInfoUtils.getVersionName(instance.application), routeUrl, installUrl)
            PushManager.enabled = true
            PushManager.start()
        }
    }
}
