/*
 * Hosts a two-tab screen, home and user, where each tab's content is its own activity launched
 * through the TabHost with an intent that carries shared extras. Each incoming intent is routed
 * first: a push route, an action such as logout, or an outside URI. Only then are the tabs built,
 * their click handlers bound and the EventBus subscription made. Bus events refresh the "me"
 * crumb, leave for the landing screen after logout, or rebuild the tabs. The live activity is kept
 * in a companion field from onCreate until onDestroy, and back must be pressed twice within a
 * second to finish.
 */
package com.alvevel.spelling.activity.main

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.app.TabActivity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast
import cn.analytics.auto.track.click.ClickTracker
import cn.cydevex.autoclick.AutoClick
import com.alvevel.spelling.R
import com.alvevel.spelling.account.landing.LandingActivity
import com.alvevel.spelling.api.ServerApi
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.app.notify.FunctionNotifyManager
import com.alvevel.spelling.me.UserActivity
import com.alvevel.spelling.recite.HomeActivity
import com.alvevel.spelling.util.FirstInstallPrefs
import com.alvevel.spelling.util.SoundPlayer
import com.alvevel.spelling.util.abtest.AbTestManager
import com.alvevel.spelling.util.update.ApkUpdateManager
import com.obvalia.account.LogoutStage
import com.obvalia.log.LogReporter2
import com.obvalia.route.Router
import com.obvalia.utils.EnumHolder
import de.greenrobot.event.EventBus
import org.json.JSONObject

class MainActivity : TabActivity() {
    /**
     * Posted wrapped in EnumHolder; SCREEN_CONFIG_CHANGE is sent from onConfigurationChanged, and
     * BUY_COURSE_STATE is handled below by rebuilding the tabs.
     */
    enum class MainEvent {
        SCREEN_CONFIG_CHANGE,
        BUY_COURSE_STATE
    }

    private var tabHost: TabHost? = null
    private var homeTabView: View? = null
    private var myTabView: View? = null
    /**
     * Stays null until handleIntentRoute reaches its last step, which it skips when it returns
     * early for a route or an action; when non-null, createTabView copies it into each tab's
     * intent.
     */
    private var loginAndOpen: Boolean? = null
    /**
     * Zero means no back press has been counted yet; otherwise it holds the time of the last
     * counted press.
     */
    private var lastBackPressTime: Long = 0
    private val abTestManager = AbTestManager.getInstance()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        instance = this
        isReady
        setupTabHost()
        // Read before handleIntentRoute, because that method removes the action extra from the
        // intent and a later read would miss it.
        var bundle1 = intent.getStringExtra(actionExtra)
        handleIntentRoute(intent)
        // In effect this means "the action is not logout". For action "logout", handleIntentRoute
        // has already called logoutToLanding and finished, so no tabs are built.
        if (bundle1 == null || bundle1.isEmpty() || bundle1 != logoutAction) {
            // Must follow setupTabHost because createTabView dereferences tabHost with !!. It also
            // follows handleIntentRoute so that loginAndOpen is set before the tab intents are
            // built.
            initTabs()
            handleInitTab(intent)
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            // Runs after initTabs, since it reads the tab views and the tab widget's children that
            // initTabs creates.
            bindTabListeners()
            val list = ArrayList<String>()
            abTestManager.requestCases(
                list,
                object : AbTestManager.OnCompleteListener {
                    override fun onComplete() {}
                }
            )
            // The first button clears the flag, so the dialog is not shown again. The second logs
            // out and only dismisses, leaving the flag set, so the dialog shows again on the next
            // create.
            if (FirstInstallPrefs.isFirstInstall("privacy_dialog")) {
                val dialog = UserDialogManager.createView(this, 1)
                dialog.setListeners(
                    object : View.OnClickListener {
                        @AutoClick
                        override fun onClick(view: View) {
                            ClickTracker.trackClick(view)
                            FirstInstallPrefs.setFirstInstall("privacy_dialog", false)
                            dialog.normalDialog2.dismiss()
                        }
                    },
                    object : View.OnClickListener {
                        @AutoClick
                        override fun onClick(view: View) {
                            ClickTracker.trackClick(view)
                            AppServices.getAccountManager().logout()
                            dialog.normalDialog2.dismiss()
                        }
                    }
                )
            }
            return
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
    }

    private val isReady: Boolean
        get() = true

    private fun setupTabHost() {
        tabHost = getTabHost()
        // Intent-based tab content needs the TabHost set up with the local activity manager.
        tabHost?.setup(localActivityManager)
    }

    /**
     * Repeats the routing and init-tab handling for the new intent but does not rebuild the tabs.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntentRoute(intent)
        handleInitTab(intent)
    }

    /**
     * Clears the visitor flag, asks all activities to close, resets the account's logout state,
     * opens the landing screen and finishes this activity.
     */
    private fun logoutToLanding() {
        val editor = AppServices.getSharedPreferences().edit()
        editor.putBoolean("has_enter_as_visitor", false)
        editor.apply()
        EventBus.getDefault().post(EnumHolder(com.alvevel.spelling.activity.ActivityEvent.kDestroyAllActivities))
        AppServices.getAccountManager().resetLogoutState()
        val intent = Intent(this, LandingActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    private fun handleInitTab(intent: Intent?) {
        if (intent != null) {
            val stringExtra = intent.getStringExtra(initTabExtra)
            if (stringExtra != null) {
                // Removed so the same intent is not acted on twice.
                intent.removeExtra(initTabExtra)
                ignoreInitTab(stringExtra)
            }
        }
    }

    /**
     * Checks run in priority order: message_id is always logged, then a route opens and returns,
     * then an action is consumed and returns, then out_uri is opened for non-guests, and last the
     * login flag is stored. For example, an intent with both a route and action "logout" only
     * opens the route, and the action stays on the intent.
     */
    private fun handleIntentRoute(intent: Intent?) {
        if (intent != null) {
            if (intent.getLongExtra(
                    "message_id",
                    0L
                ) != 0L
            ) {
                LogReporter2.logObjectId(intent.getLongExtra("message_id", 0L))
            }
            val stringExtra = intent.getStringExtra("route")
            if (!stringExtra.isNullOrEmpty()) {
                val stringExtra2 = intent.getStringExtra("report_source")
                val longExtra = intent.getLongExtra("report_pid", 0L)
                // A report is sent only when the source is non-empty and the pid is non-zero.
                if (!(stringExtra2.isNullOrEmpty() || longExtra == 0L)) {
                    reportPushClick(stringExtra2, longExtra)
                }
                // The route is removed before it is opened, so the same intent cannot open it
                // again.
                intent.removeExtra("route")
                Router.getInstance().open(this, stringExtra)
                return
            }
            val stringExtra3 = intent.getStringExtra(actionExtra)
            if (!stringExtra3.isNullOrEmpty()) {
                intent.removeExtra(actionExtra)
                if (stringExtra3 == logoutAction) {
                    logoutToLanding()
                    return
                }
                // Any action other than logout is removed and otherwise ignored.
                return
            }

            val stringExtra4 = intent.getStringExtra(outUriExtra)
            if (stringExtra4 != null) {
                val account = AppServices.getAccountManager()
                // For a guest the out_uri extra is left on the intent and nothing is opened.
                if (!account.isGuest()) {
                    intent.removeExtra(outUriExtra)
                    val parse = Uri.parse(stringExtra4)
                    if (parse == null) {
                        return
                    }
                    val queryParameter = parse.getQueryParameter("route")
                    // Only the "route" query parameter of the outside URI is used.
                    if (!queryParameter.isNullOrEmpty()) {
                        Router.getInstance().open(this, queryParameter)
                    }
                }
            }
            // Defaults to false when the extra is absent, so loginAndOpen is non-null once this
            // line runs.
            loginAndOpen = java.lang.Boolean.valueOf(
                intent.getBooleanExtra(
                    loginAndOpenExtra,
                    false
                )
            )
        }
    }

    private fun ignoreInitTab(str: String) {
    }

    /**
     * Sends {"source": source, "pid": pid} with a null third argument.
     */
    private fun reportPushClick(source: String, pid: Long) {
        val json = JSONObject()
        json.put("source", source)
        json.put("pid", pid)
        ServerApi.post("/ugc/picturebook/push/click", json, null)
    }

    /**
     * Scales vgItem from 1.0 down to 0.7 and back over 150 ms at a linear rate, about 75 ms each
     * way, then plays the tab click sound.
     */
    private fun bounceTab(view: View) {
        val item = view.findViewById<View>(R.id.vgItem)
        val animation = ValueAnimator.ofFloat(1.0f, 0.7f, 1.0f)
        animation.setDuration(150)
        animation.setInterpolator(LinearInterpolator())
        animation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val value = valueAnimator.getAnimatedValue() as Float
                item.setScaleX(value)
                item.setScaleY(value)
            }
        })
        animation.start()
        SoundPlayer.play(this, R.raw.tab_click)
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        EventBus.getDefault().post(EnumHolder(MainEvent.SCREEN_CONFIG_CHANGE))
    }

    /**
     * The built-in tab views are made inert, so only the vgTab handlers below switch tabs. Each
     * handler switches by tag, bounces the view and logs a page view.
     */
    private fun bindTabListeners() {
        for (i in 0 until tabWidget.getTabCount()) {
            tabWidget.getChildTabViewAt(i).setOnClickListener(null)
            tabWidget.getChildTabViewAt(i).setClickable(false)
            tabWidget.getChildTabViewAt(i).setEnabled(false)
        }
        homeTabView?.findViewById<View>(R.id.vgTab)?.setOnClickListener(object : View.OnClickListener {
            @AutoClick
            override fun onClick(view: View) {
                ClickTracker.trackClick(view)
                tabHost?.setCurrentTabByTag(homeTabTag)
                bounceTab(view)
                trackPageView("首页")
            }
        })
        myTabView?.findViewById<View>(R.id.vgTab)?.setOnClickListener(object : View.OnClickListener {
            @AutoClick
            override fun onClick(view: View) {
                ClickTracker.trackClick(view)
                tabHost?.setCurrentTabByTag(myTabTag)
                bounceTab(view)
                trackPageView("我的")
            }
        })
        // Colors are updated on every tab change, including ones not made by a click.
        tabHost?.setOnTabChangedListener(object : TabHost.OnTabChangeListener {
            override fun onTabChanged(tabId: String) {
                updateTabColors(tabId)
            }
        })
    }

    fun trackPageView(page: String?) {
        com.alvevel.spelling.util.tracking.ClickTracker.trackEvent("Main_Page_View", page)
    }

    /**
     * Rebuilds all tabs from scratch, adding home first at index 0 and then the user tab.
     */
    private fun initTabs() {
        tabHost?.setCurrentTab(0)
        tabHost?.clearAllTabs()
        homeTabView = null
        myTabView = null
        val string = getString(R.string.tab_home)
        homeTabView = createTabView(R.drawable.icon_tab_bar_home_selector, string, homeTabTag, HomeActivity::class.java)
        val string2 = getString(R.string.my_activity_title)
        myTabView = createTabView(
            R.drawable.icon_tab_bar_my_selector, string2, myTabTag, UserActivity::class.java
        )
    }

    /**
     * Inflates the tab indicator, builds the content intent with height, user id, from-tab and
     * optional login extras, fills the icon and title, and sets the crumb from the tag before
     * adding the tab.
     */
    private fun createTabView(iconRes: Int, title: String, tag: String, cls: Class<*>): View {
        val view = View.inflate(this, R.layout.view_main_tab_item, null)
        val intent = Intent(this, cls)
        intent.putExtra(blankBottomHeightExtra, getResources().getDimensionPixelSize(R.dimen.app_tab_height))
        intent.putExtra(userIdExtra, AppServices.getAccountManager().getUserId())
        intent.putExtra(fromTabExtra, true)
        loginAndOpen?.let { intent.putExtra(loginAndOpenExtra, it) }
        view.findViewById<ImageView>(R.id.ivTabItem).setImageResource(iconRes)
        view.findViewById<TextView>(R.id.tvName).setText(title)
        // Throws if setupTabHost has not run first.
        val host = tabHost!!

        val tabSpec = host.newTabSpec(tag).setIndicator(view).setContent(intent)
        // Home is the tab selected at first, so its title starts in the highlight color.
        if (homeTabTag == tag) {
            view.findViewById<TextView>(R.id.tvName).setTextColor(ContextCompat.getColor(this, R.color.main_blue))
        }
        if (courseTabTag == tag) {
            val notifyTag: String = "homeworknew"
            val showCourseCrumb = !FunctionNotifyManager.getInstance().isRead(notifyTag)
            // The crumb shows while the entry is unread.
            view.findViewById<View>(R.id.vCrumb)?.setVisibility(if (showCourseCrumb) View.VISIBLE else View.GONE)
        }
        if (storyTabTag == tag) {
            val notifyTag2: String = "story"
            val showStoryCrumb = !FunctionNotifyManager.getInstance().isRead(notifyTag2)
            view.findViewById<View>(R.id.vCrumb)?.setVisibility(if (showStoryCrumb) View.VISIBLE else View.GONE)
        }
        // The crumb shows if "me" is unread or the update manager reports a settings badge; for
        // example, if "me" is read but the badge is set, the crumb is still visible.
        if (myTabTag == tag) {
            val notifyTag3: String = "me"
            val showMyCrumb = !FunctionNotifyManager.getInstance().isRead(notifyTag3) ||
                ApkUpdateManager.getInstance().hasSettingBadge()
            view.findViewById<View>(R.id.vCrumb)?.setVisibility(if (showMyCrumb) View.VISIBLE else View.GONE)
        }
        tabHost?.addTab(tabSpec)
        return view
    }

    /**
     * Resets both titles to text_bf, then highlights only the title whose tag matches; for an
     * unknown tag both stay in text_bf.
     */
    private fun updateTabColors(s: String) {
        if (homeTabView != null) {
            (homeTabView?.findViewById<View>(R.id.tvName) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_bf))
        }
        if (myTabView != null) {
            (myTabView?.findViewById<View>(R.id.tvName) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_bf))
        }
        if (homeTabTag == s && homeTabView != null) {
            (homeTabView?.findViewById<View>(R.id.tvName) as TextView).setTextColor(ContextCompat.getColor(this, R.color.main_blue))
        } else if (myTabTag == s && myTabView != null) {
            (myTabView?.findViewById<View>(R.id.tvName) as TextView).setTextColor(ContextCompat.getColor(this, R.color.main_blue))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        instance = null
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        // Only ACTION_DOWN of back is counted, so the release of the same press does not count as
        // a second press.
        if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // For example, a first press at 5000 ms shows the toast and stores 5000. A press at 5800
        // ms (800 ms later) finishes. A press at 6200 ms (1200 ms later) shows the toast again and
        // stores 6200.
        if (lastBackPressTime == 0L || System.currentTimeMillis() - lastBackPressTime > 1000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
            // super is not called here, so the default back handling does not run.
            return false
        }
        finish()
        return true
    }

    /**
     * Delivered on the main thread by EventBus through this method name. Event types other than
     * the three checked here are ignored.
     */
    fun onEventMainThread(enumHolder: EnumHolder) {
        if (enumHolder.type == FunctionNotifyManager.NotifyType.kRedPointUpdate) {
            FunctionNotifyManager.getInstance().isRead("homeworknew")
            val showMyCrumb: Boolean = !FunctionNotifyManager.getInstance().isRead("me") ||
                ApkUpdateManager.getInstance().hasSettingBadge()
            // The "me" flag and the settings badge are both used here when the crumb is refreshed.
            myTabView?.findViewById<View>(R.id.vCrumb)?.setVisibility(if (showMyCrumb) View.VISIBLE else View.GONE)
        } else if (enumHolder.type == LogoutStage.kLoggedOut) {
            logoutToLanding()
        } else if (enumHolder.type == MainEvent.BUY_COURSE_STATE) {
            // Tabs are rebuilt first, so the new tab views get fresh listeners.
            initTabs()
            bindTabListeners()
        }
    }

    companion object {
        /**
         * Tab tags used both to switch tabs and to match titles when recoloring.
         */
        private val homeTabTag = "tab_home_page"
        private val myTabTag = "tab_my"

        /**
         * Holds the activity statically; onDestroy sets it back to null.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: MainActivity? = null
            private set
        private const val dakaAlertKey = "daka_alert"
        private val courseTabTag = "tab_course"
        private val storyTabTag = "tab_story"
        private val outUriExtra = "out_uri"
        val loginAndOpenExtra = "login_and_open"
        private val initTabExtra = "init_tab"
        private val actionExtra = "action"
        private val logoutAction = "logout"
        val userIdExtra = "userId"
        val blankBottomHeightExtra = "blank_bottom_height"
        val fromTabExtra = "from_tab"
    }
}
