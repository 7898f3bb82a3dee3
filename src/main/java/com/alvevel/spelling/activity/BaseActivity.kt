/*
 * Base for the app's screens. onCreate locks the orientation, inflates the subclass layout, binds
 * views and registers with EventBus. It then finishes at once when isAvailable() is false, or else
 * runs bindViews, setupNavigationBar, initViews, initData and initListeners in that order. The
 * companion object tracks the foreground activity: onResume sets it, and onPause clears it and
 * posts a delayed task that sets needsRefresh if no page resumed meanwhile, a flag the next
 * onResume consumes. Back presses close a showing dialog or sheet first, then ask back listeners,
 * and only then leave the page.
 */
package com.alvevel.spelling.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView

import butterknife.ButterKnife

import cn.analytics.auto.track.click.ClickTracker
import cn.cydevex.autoclick.AutoClick
import cn.cydevex.media.AndroidUtils
import cn.cydevex.ui.Refreshable
import cn.cydevex.ui.ViewUtils
import cn.cydevex.ui.widget.SDAlertDlg
import cn.cydevex.ui.widget.SDInputAlertDlg
import cn.cydevex.ui.widget.XCActionSheet
import cn.cydevex.ui.widget.XCEditSheet
import cn.cydevex.ui.widget.XCTipsDlg

import com.analytics.agent.EventAgent
import com.alvevel.spelling.R
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.ui.widget.NavigationBar
import com.alvevel.spelling.ui.widget.NewStandardDlg
import com.alvevel.spelling.ui.widget.Validatable
import com.alvevel.spelling.ui.widget.WaitingDialog
import com.alvevel.spelling.util.tracking.Taggable
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.obvalia.network.HttpTask
import com.obvalia.utils.EnumHolder
import com.obvalia.utils.permission.PermissionManager

import de.greenrobot.event.EventBus

abstract class BaseActivity : FragmentActivity(), WaitingDialogHost, Taggable {
    private var resumed: Boolean = false
    private var loadingDialog: WaitingDialog? = null
    private var stopped: Boolean = false
    /**
     * Null means no listeners, and dispatchBackToListeners then returns false.
     */
    private var backListeners: MutableList<Validatable>? = null

    /**
     * Set by bindViews only when the rootLayout id names a ViewGroup. The keyboard listener and
     * the view-tree walk in onDestroy do nothing while it is null.
     */
    @JvmField
    protected var rootLayout: ViewGroup? = null

    /**
     * Set only when the navBar id names a NavigationBar, and setupNavigationBar skips all wiring
     * while it is null.
     */
    @JvmField
    protected var navBar: NavigationBar? = null

    protected fun isStopped(): Boolean {
        return stopped
    }

    // 打开加载指示
    private fun ensureLoadingDialog() {
        // Created on first use, then reused for every later call.
        if (loadingDialog == null) {
            loadingDialog = WaitingDialog(this, true, null)
        }
    }

    override fun showWaitingDialog(show: Boolean, cancelable: Boolean) {
        // A finishing page never shows a new dialog: an existing one is dismissed and none is
        // created.
        if (this.isFinishing) {
            if (loadingDialog != null) {
                loadingDialog!!.dismiss()
            }
            return
        }
        ensureLoadingDialog()
        loadingDialog!!.showDialog(show, cancelable)
    }

    open fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    // 页面生命周期开始
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isRotationAllowed returns false here, so pages open in portrait.
        requestedOrientation =
            if (isRotationAllowed())
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(getLayoutResId())
        // Binding runs after setContentView so the annotated views already exist.
        ButterKnife.bind(this)

        // Registration comes before the isAvailable check, so a page that finishes at once stays
        // registered until onDestroy unregisters it.
        EventBus.getDefault().register(this)

        // When isAvailable is false, no init hook runs and no page title is tracked.
        if (!isAvailable()) {
            finish()
        } else {
            // bindViews must run first, because setupNavigationBar and the keyboard listener read
            // the navBar and rootLayout fields it sets.
            bindViews()
            setupNavigationBar()
            initViews()
            initData()
            initListeners()

            // Installed after the init hooks, and it does nothing when bindViews found no
            // ViewGroup root.
            if (needsKeyboardListener()) {
                onConfigChanged()
            }

            showPageTitle()
        }
    }

    fun showPageTitle() {
        // The base getTag returns null. A subclass that returns a name has it tracked, while null
        // or an empty name skips tracking.
        val title = getTag()
        if (title != null && title != "") {
            com.alvevel.spelling.util.tracking.ClickTracker.trackEvent(title, null)
        }
    }

    protected open fun needsKeyboardListener(): Boolean = false

    private fun onConfigChanged() {
        if (rootLayout != null)
            // The listener fires on each layout pass, and comparing with keyboardShown makes
            // onKeyboardStateChanged run only when the state flips.
            rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Example: a maximum height of 1920 px against a visible frame of 1000 px
                    // leaves 920 px. At 3x density, 100dp is 300 px, and since 920 > 300 the
                    // keyboard counts as open.
                    val maxHeight = AndroidUtils.getMaxScreenSize(this@BaseActivity)

                    val rect = Rect()
                    rootLayout!!.getWindowVisibleDisplayFrame(rect)

                    val height = rect.height()
                    // The keyboard counts as shown when the visible frame is more than 100dp shorter than the screen
                    val keyboardOpened = maxHeight - height > AndroidUtils.dpToPx(
                        100f,
                        this@BaseActivity
                    )
                    if (keyboardShown != keyboardOpened) {
                        keyboardShown = keyboardOpened
                        // The visible frame height is passed, not the difference from the screen
                        // height.
                        onKeyboardStateChanged(keyboardShown, height)
                    }
                }
            })
    }

    /**
     * Starts false, so the first layout pass reports a change only if the keyboard is already
     * open.
     */
    private var keyboardShown: Boolean = false

    override fun onResume() {
        super.onResume()

        EventAgent.onResume(this)
        // clearCurrentTask sets this flag when no BaseActivity resumed within 3000 ms of a pause.
        // Whichever page resumes first clears the flag and calls refresh.
        if (needsRefresh) {
            needsRefresh = false
            refresh()
        }

        currentActivity = this
        // Cancelling the pending task means switching pages within 3000 ms never sets
        // needsRefresh.
        AppServices.getMainHandler().removeCallbacks(clearCurrentTask)
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        EventAgent.onPause(this)

        // The pointer is cleared only if this page is still the current one, so a page that has
        // already resumed keeps it.
        if (currentActivity === this) {
            currentActivity = null
            AppServices.getMainHandler().postDelayed(clearCurrentTask, 3000)
        }
        resumed = false
    }

    protected fun refresh() {}

    override fun onDestroy() {
        super.onDestroy()
        HttpTask.cancelByTag(this)

        EventBus.getDefault().unregister(this)
        // The walk starts at rootLayout and does nothing when that field is null.
        recycleViewTree(rootLayout)
        System.gc()
    }

    override fun onBackPressed() {
        val activity = ViewUtils.getRootActivity(this)
        // Each check stops at the first kind that is showing, so one press closes one dialog. The
        // page itself is left only when nothing was showing and no listener took the press.
        if (SDAlertDlg.dismissCurrent(activity)) {
            return
        } else if (XCActionSheet.dismissIfShowing(activity)) {
            return
        } else if (XCEditSheet.dismiss(activity)) {
            return
        } else if (SDInputAlertDlg.dismissCurrent(activity)) {
            return
        } else if (XCTipsDlg.dismiss(activity)) {
            return
        } else if (dismissTopDialog()) {
            return
        } else if (dispatchBackToListeners()) {
            return
        }

        // The loading dialog does not consume the press: it is dismissed, and the page still goes
        // back.
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
        super.onBackPressed()
    }

    /**
     * Returns true at the first listener whose isValid() is true, so later listeners are not
     * asked.
     */
    open fun dispatchBackToListeners(): Boolean {
        if (backListeners != null) {
            val list = backListeners
            for (l in list!!) {
                if (l.isValid()) {
                    return true
                }
            }
        }
        return false
    }

    // 绑定UI控件
    private fun bindViews() {
        // A layout without these ids, or with a view of another type under them, leaves the field
        // null.
        val root: View? = findViewById(R.id.rootLayout)
        if (root is ViewGroup)
            rootLayout = root


        val navBar_: View? = findViewById(R.id.navBar)
        if (navBar_ is NavigationBar)
            navBar = navBar_
    }

    private fun setupNavigationBar() {
        val navigationBar = navBar
        if (navigationBar != null) {
            // The back arrow hides the soft keyboard, then skips onBackPressed once the page is
            // finishing or destroyed.
            if (navigationBar.isBackViewVisible) {
                navigationBar.backView.setOnClickListener(object : View.OnClickListener {
                    @AutoClick
                    override fun onClick(v: View) {
                        ClickTracker.track(v)
                        AndroidUtils.hideSoftKeyboard(this@BaseActivity)
                        if (!this@BaseActivity.isActivityDestroyed) {
                            this@BaseActivity.onBackPressed()
                        }
                    }
                })
            }
            // Wired whether or not the right view is shown, and it forwards to onRightButtonClick,
            // which is empty by default.
            navigationBar.setRightViewOnClickListener(object : View.OnClickListener {
                @AutoClick
                override fun onClick(v: View) {
                    ClickTracker.track(v)
                    this@BaseActivity.onRightButtonClick()
                }
            })
        }
    }

    protected open fun onRightButtonClick() {}

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Calls showInActivity on each NewStandardDlg in the root container, from the lowest child
        // index up.
        dismissDialogsOnRotate()
    }

    private fun dismissDialogsOnRotate() {
        var activity: Activity = this
        // Dialogs of an embedded activity live in its parent's window
        if (activity.parent != null)
            activity = activity.parent
        val container = ViewUtils.getRootContainer(activity) ?: return
        val childCount = container.childCount
        for (i in 0 until childCount) {
            val child = container.getChildAt(i)
            if (child is NewStandardDlg) {
                child.showInActivity()
            }
        }
    }

    private fun dismissTopDialog(): Boolean {
        var activity: Activity = this
        // Dialogs of an embedded activity live in its parent's window
        if (activity.parent != null)
            activity = activity.parent
        val container = ViewUtils.getRootContainer(activity) ?: return false
        val childCount = container.childCount
        // Walking from the last child down reaches the topmost NewStandardDlg, and only that one
        // is dismissed.
        for (i in childCount - 1 downTo 0) {
            val child = container.getChildAt(i)
            if (child is NewStandardDlg) {
                child.dismiss()
                return true
            }
        }
        return false
    }

    /**
     * Each BaseActivity still registered finishes on a kDestroyAllActivities event, and other
     * event types are ignored here.
     */
    open fun onEventMainThread(event: EnumHolder) {
        if (ActivityEvent.kDestroyAllActivities == event.type) {
            finish()
        }
    }

    protected abstract fun getLayoutResId(): Int

    protected abstract fun isAvailable(): Boolean

    protected abstract fun initViews()

    protected abstract fun initData()

    protected abstract fun initListeners()

    protected open fun onKeyboardStateChanged(shown: Boolean, extendedBy: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result also goes to the share manager after the framework handles it.
        AppServices.getShareManager().onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
        stopped = true

        //服务器下发的cookie保存
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync()
        } else {
            val cookieManager = CookieManager.getInstance()
            cookieManager.flush()
        }
    }

    val isActivityDestroyed: Boolean
        get() = if (isFinishing) true else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) isDestroyed else supportFragmentManager.isDestroyed

    fun isRotationAllowed(): Boolean {
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the permissions and grant results are passed on, not the request code.
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults)
    }

    override fun getTag(): String? {
        return null
    }

    companion object ActivityChecker {
        @SuppressLint("StaticFieldLeak")
        private var currentActivity: Activity? = null
        private var needsRefresh = false

        @JvmStatic
        fun getCurrentActivity(): Activity? {
            return currentActivity
        }

        /**
         * Posted on the main handler 3000 ms after the current page pauses, and cancelled by the
         * next onResume.
         */
        private val clearCurrentTask = object : Runnable {
            override fun run() {
                if (getCurrentActivity() == null) {
                    needsRefresh = true
                }
            }
        }

        private fun recycleViewTree(view: View?) {
            if (view == null)
                return

            if (view.background != null) {
                // Detaching the callback stops the drawable from referring back to its view.
                view.background.callback = null
            }

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    recycleViewTree(view.getChildAt(i))
                }
            }
            if (view is AdapterView<*>) {
                val adapter = view.adapter
                if (adapter is Refreshable) {
                    (adapter as Refreshable).refresh()
                }
            }
            if (view is Refreshable) {
                (view as Refreshable).refresh()
            }
        }

        // A missing activity counts as dead; a BaseActivity also once it is finishing or destroyed
        @JvmStatic
        fun isActivityDead(activity: Activity?): Boolean {
            if (activity == null) {
                return true
            }

            if (activity is BaseActivity) {
                return activity.isActivityDestroyed
            }

            // Any other activity counts as dead only while it is finishing.
            return activity.isFinishing
        }
    }
}
