/*
 * Entry screen that decides where the app goes after launch. A guest who has never entered as a
 * visitor goes straight to landing, and a signed-in user opened with a data URI goes to the fixed
 * web game page. A launch that only brings an existing task forward just finishes. Otherwise
 * onCreate queues the shortcut message and then the leave message to its handler. The handler
 * holds the page weakly, drops messages once it is gone or dead, and repeats the guest check
 * before routing, and focus gains and the skip button feed it too.
 */
package com.alvevel.spelling.activity

import com.alvevel.spelling.activity.BaseActivity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import cn.analytics.auto.track.click.ClickTracker
import cn.cydevex.autoclick.AutoClick
import cn.cydevex.media.AndroidUtils

import com.alvevel.spelling.R
import com.alvevel.spelling.account.landing.LandingActivity
import com.alvevel.spelling.app.AppController
import com.alvevel.spelling.app.AppServices
import com.obvalia.route.Router
import com.obvalia.utils.Logger

import java.lang.ref.WeakReference

class SplashActivity : BaseActivity(), View.OnClickListener {
    private val handler: Handler = ActivityHandler(this)

    override fun getLayoutResId(): Int {
        return R.layout.activity_splash
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun initViews() {}

    override fun initData() {}

    override fun initListeners() {
        findViewById<View>(R.id.tvSkip).setOnClickListener(this)
    }

    override fun getTag(): String? {
        // BaseActivity.onCreate tracks this name as the page title.
        return "闪屏页"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preloading runs after the base setup has finished.
        AppController.instance().preloadBeforeEnterApp()
        val accountManager = AppServices.getAccountManager()
        // has_enter_as_visitor defaults to false, so a guest with no stored flag goes to landing
        // with the launch intent passed along.
        if (accountManager.isGuest && !AppServices.getSharedPreferences().getBoolean("has_enter_as_visitor", false)) {
            LandingActivity.startFromSplash(this, intent)
            finish()
        } else {
            val intent = intent
            val account = AppServices.getAccountManager()
            // Only a signed-in user can open a data URI, and a returning guest visitor falls
            // through to the normal path.
            if (!account.isGuest && intent != null && intent.data != null) {
                openWebPage(intent.data.toString(), null)
                this@SplashActivity.finish()
            } else {
                val intent_desktop = getIntent()
                // FLAG_ACTIVITY_BROUGHT_TO_FRONT: an existing task was only brought to the front
                if (intent_desktop.flags and 0x00400000 != 0) {
                    finish()
                } else {
                    // Any value other than 26 makes the handler leave the splash page, so this
                    // routes and finishes right away. Message 26 is queued first so the shortcut
                    // check runs before the page leaves.
                    handler.sendEmptyMessage(26)
                    handler.sendEmptyMessage(27)
                }
            }
        }
    }

    // Always opens the fixed game page; the passed link is not used
    private fun openWebPage(data: String, originalUrl: String?) {
        Router.getInstance().open(this, "/web?url=https%3A%2F%2Fwww.learning.example%2Fwechat_course%2Fflash_word%2Fgame%2F%3Fset_orientation%3D2%26palfish_fullscreen%3D1%26disable_back_icon%3D1")
    }

    @AutoClick
    override fun onClick(v: View) {
        ClickTracker.track(v)
        when (v.id) {
            R.id.ivSplashBg -> {
            }
            R.id.tvSkip -> {
                com.alvevel.spelling.util.tracking.ClickTracker.trackTagClick(this, "点击“跳过”")
                // The skip button takes the same leave path as the queued message, so routing and
                // finishing stay in one place.
                handler.sendEmptyMessage(27)
            }
        }
    }

    // Message 26 adds the home screen shortcut, any other message leaves the splash page
    private class ActivityHandler(activity: SplashActivity) : Handler() {
        private val activityRef: WeakReference<SplashActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            if (activity != null && !BaseActivity.isActivityDead(activity)) {
                Logger.info("SplashActivity.message.what = " + msg.what)
                if (26 == msg.what) {
                    // Both onCreate and every focus gain send 26, so this check can run several
                    // times, and the addShortcut preference stops repeats.
                    activity.addShortcutIfNeeded()
                } else {
                    val accountManager = AppServices.getAccountManager()
                    // The guest check is repeated because this message can arrive later from the
                    // skip button.
                    if (accountManager.isGuest && !AppServices.getSharedPreferences().getBoolean("has_enter_as_visitor", false)) {
                        LandingActivity.startLanding(activity)
                    } else {
                        Router.getInstance().open(activity, "/web?url=https%3A%2F%2Fwww.learning.example%2Fwechat_course%2Fflash_word%2Fgame%2F%3Fset_orientation%3D2%26palfish_fullscreen%3D1%26disable_back_icon%3D1")
                    }
                    // The page finishes after routing either way.
                    activity.finish()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // If the page is already finishing when this arrives, isActivityDead makes the handler
            // drop the message.
            handler.sendEmptyMessage(26)
        }
    }

    private fun addShortcutIfNeeded() {
        val sharedPrefs = AppServices.getSharedPreferences()
        // The flag defaults to false and is written before the shortcut is created, so the attempt
        // happens once per stored preferences.
        val needAddShortcut = sharedPrefs.getBoolean("addShortcut", false)
        if (!needAddShortcut) {
            val appName = getString(R.string.app_name)
            val appLabel = AppController.instance().application.applicationInfo.loadLabel(packageManager)
            // When the string resource and the installed label differ, this only logs and leaves
            // the flag unset, so later checks try again.
            if (appName != appLabel) {
                Logger.info("appName: $appName, appLabel: $appLabel")
            } else {
                val editor = sharedPrefs.edit()
                editor.putBoolean("addShortcut", true)
                editor.apply()

                Logger.info("addShortcut: $appName")
                AndroidUtils.createShortcut(
                    this,
                    AppController.instance().appIconResId(),
                    SplashActivity::class.java,
                    appName
                )
            }
        }
    }

    companion object
}
