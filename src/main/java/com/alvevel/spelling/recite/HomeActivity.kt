/*
 * Runs the home screen: setup, update checks, guide cards shown on resume and title-bar click
 * reporting. isAvailable registers the title-bar listener, creates statHelper and reads the launch
 * flag. initData shows a waiting dialog and wires the scroll and error views. Each onResume asks
 * GuideCardLoader for a guide card, and guideListener closes the dialog and may route or show a
 * CommentDlg. Because statHelper is lateinit and only set in isAvailable, onResume relies on
 * isAvailable having run first.
 */
package com.alvevel.spelling.recite

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import cn.cydevex.autoclick.AutoClick
import com.alvevel.spelling.R
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.activity.main.MainActivity
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.app.TitleBarReporter
import com.alvevel.spelling.base.commen.CommentDlg
import com.alvevel.spelling.base.commen.GuideCardLoader
import com.alvevel.spelling.gsonparsemodel.BaseGuideInfo
import com.alvevel.spelling.ui.widget.ErrView
import com.alvevel.spelling.ui.widget.InteractTextView
import com.alvevel.spelling.ui.widget.scrollview.PullToRefreshScrollView
import com.alvevel.spelling.util.ClipboardLinkOpener
import com.alvevel.spelling.util.tracking.ClickTracker
import com.alvevel.spelling.util.update.ApkUpdateManager
import com.obvalia.route.Router
import com.obvalia.statistics.UmengReporter
import com.obvalia.utils.EnumHolder
import com.obvalia.utils.toast.ToastUtils

class HomeActivity : BaseActivity() {
    /**
     * Created in isAvailable and used on every resume; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var statHelper: ClipboardLinkOpener

    /**
     * Registered under "LOGIN" in isAvailable; a received non-empty url is opened through the
     * router with this activity, and an error text is shown as a short toast.
     */
    private val messageListener: TitleBarReporter.TitleBarClickListener =
        object : TitleBarReporter.TitleBarClickListener {
            override fun onUrlReceived(type: String, url: String) {
                if (!TextUtils.isEmpty(url)) {
                    Router.getInstance().open(this@HomeActivity, url)
                }
            }

            override fun onDataReceived(type: String, err: String) {
                ToastUtils.showShort(err)
            }
        }

    // Set from the launching intent; picks the main common window on the next resume only
    private var showCommonWindow = false
    override fun getLayoutResId(): Int {
        return R.layout.act_home
    }

    /**
     * Always returns true, after registering the listener, creating statHelper and reading the
     * launch flag.
     */
    override fun isAvailable(): Boolean {
        TitleBarReporter.reportTitleBarClick("LOGIN", messageListener)
        statHelper = ClipboardLinkOpener(this)
        // A null intent or a missing extra leaves showCommonWindow false.
        intent?.let {
            showCommonWindow = it.getBooleanExtra(MainActivity.loginAndOpenExtra, false)
        }
        return true
    }

    override fun initViews() {

    }

    override fun initData() {
        // The only dismissLoading calls here are in guideListener, so this dialog stays until a
        // guide card load reports success or failure.
        showWaitingDialog()
        val scrollView =
            findViewById<PullToRefreshScrollView>(R.id.scrollView)
        scrollView.setOnRefreshListener(RefreshListener)
        val errView: ErrView = findViewById(R.id.errView)
        errView.setOnClickListener(object : View.OnClickListener {
            @AutoClick
            override fun onClick(v: View) {
                // Tapping the error view hides it; looking it up by id again finds the same view
                // as the outer errView.
                val errView: ErrView = findViewById(R.id.errView)
                errView.visibility = View.GONE

            }
        })

    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from the background, not only on first launch.
        ApkUpdateManager.getInstance().checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        // With the extra set to true, the first resume loads "spelling_main_common_window" and
        // clears the flag, so a later resume, such as after coming back from another screen, loads
        // "spelling_common_window".
        if (showCommonWindow) {
            GuideCardLoader.loadGuideCard("spelling_main_common_window", guideListener)
            showCommonWindow = false
        } else {
            GuideCardLoader.loadGuideCard("spelling_common_window", guideListener)
        }
        // Runs on every resume, after the guide card request is made.
        statHelper.openClipboardLink()
    }

    /**
     * As a property initializer this is set when the activity is constructed, so it is ready by
     * onResume even though it is declared below it.
     */
    private val guideListener: GuideCardLoader.GuideCardCallback =
        object : GuideCardLoader.GuideCardCallback {
            override fun onLoaded(pInfo: BaseGuideInfo?) {
                dismissLoading()
                // A null info only dismisses the loading dialog.
                if (pInfo != null) {
                    // A prompt that the router can open needs no dialog
                    if (pInfo.isPrompt) {
                        if (Router.getInstance().open(this@HomeActivity, pInfo.route)) {

                        } else if (!TextUtils.isEmpty(pInfo.pic)) {
                            CommentDlg.show(this@HomeActivity, pInfo)
                        }
                    } else if (!TextUtils.isEmpty(pInfo.pic)) {
                        CommentDlg.show(this@HomeActivity, pInfo)
                    }
                }
            }

            override fun onFail() {
                dismissLoading()
            }
        }

    override fun getTag(): String? {
        return "Main_Page"
    }

    override fun initListeners() {
        val titleView = findViewById<View>(R.id.homeTitleView)
        val imgMessage = titleView.findViewById<ImageView>(R.id.imgMessage)
        ClickTracker.setTrackedClickListener(imgMessage, "点击通知消息") {

        }

        val tvCount = titleView.findViewById<InteractTextView>(R.id.tvCount)
        ClickTracker.setTrackedClickListener(tvCount, "点击海底世界") {
            // Guests and signed-in users are reported under different event ids, so their clicks
            // are counted apart.
            if (AppServices.getAccountManager().isGuest) {
                UmengReporter.report(titleView.context, "Visitor_Version", "主页点击贝壳")
            } else {
                UmengReporter.report(titleView.context, "Main_Page", "点击贝壳")
            }
        }
    }

    // Pull-to-refresh has no action on this page
    private object RefreshListener : PullToRefreshScrollView.OnRefreshListener {
        override fun onRefresh() {
        }
    }

    override fun onEventMainThread(event: EnumHolder) {
        super.onEventMainThread(event)
        if (event.type == EventType.kRefresh) {}
    }

    /**
     * Its single constant is compared against the type of each EnumHolder event received on the
     * main thread.
     */
    enum class EventType {
        kRefresh
    }

    companion object {
    }
}
