/*
 * Runs the login landing screen, where the user can log in with a third-party account, a phone
 * number, or a login code carried in the launch URI. onCreate calls bindViews before handleIntent,
 * so the button animators already exist when an authCode login ends them early. Each login path
 * ends in finishLogin or onActivityResult. From there a returning user goes to the web game route
 * and the activity finishes, while a new user goes through handleVerifyAfterLogin to the phone or
 * password screens. Results from those screens come back with request codes 3 and 5. launchUri is
 * the shared state: handleIntent sets it and the game-opening calls read it.
 */
package com.alvevel.spelling.account.landing

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import cn.cydevex.media.AndroidUtils
import cn.cydevex.ui.widget.XCProgressHUD
import cn.cydevex.webview.WebViewActivity
import com.alvevel.spelling.R
import com.alvevel.spelling.account.account.LoginActivity
import com.alvevel.spelling.account.account.ModifyPasswordActivity
import com.alvevel.spelling.account.account.ModifyPhoneNumberActivity
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.activity.SplashActivity
import com.alvevel.spelling.activity.main.UserDialogManager
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.settings.OnlineConfig
import com.alvevel.spelling.thirdpart.ThirdPartChecker
import com.alvevel.spelling.thirdpart.login.ThirdPartLogin
import com.alvevel.spelling.thirdpart.share.ShareUrl
import com.alvevel.spelling.ui.widget.DrawableCenterTextView
import com.alvevel.spelling.util.AppInstallChecker
import com.alvevel.spelling.util.FirstInstallPrefs
import com.alvevel.spelling.util.tracking.ClickTracker
import com.tencent.bugly.crashreport.CrashReport
import com.obvalia.account.PhoneLogin
import com.obvalia.route.Router
import com.obvalia.statistics.ShareUtils
import com.obvalia.utils.toast.ToastUtils

class LandingActivity : BaseActivity(), OnlineConfig.ConfigListener {
    /**
     * String form of the launch intent's data URI, set by handleIntent; it stays null when the
     * activity is started without data.
     */
    private var launchUri: String? = null
    /**
     * Kept so that handleIntent can end the bounce and fade early; both stay null until bindViews
     * assigns them.
     */
    private var buttonsBounceAnim: ObjectAnimator? = null
    private var buttonsFadeAnim: ObjectAnimator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindViews()
        handleIntent(intent)
        // The dialog appears only while the "privacy_dialog" first-install flag is set. Accepting
        // clears the flag so the dialog does not return on later launches, and declining closes
        // the landing screen.
        if (FirstInstallPrefs.isFirstInstall("privacy_dialog")) {
            val dialog = UserDialogManager.createView(this, 1)
            dialog.setListeners(View.OnClickListener {
                FirstInstallPrefs.setFirstInstall("privacy_dialog", false)
                dialog.normalDialog2.dismiss()
            }, View.OnClickListener {
                dialog.normalDialog2.dismiss()
                finish()
            })
        }
    }

    enum class QrAuthResult {
        QR_AUTH_SUCC, QR_AUTH_FAIL
    }

    /**
     * Does nothing when the intent or its data is null. When the URI has no authCode, its string
     * is still kept in launchUri.
     */
    fun handleIntent(intent: Intent?) {
        if (intent != null) {
            val uri = intent.data
            if (uri != null) {
                launchUri = uri.toString()
                var authCode: String? = null
                // getQueryParameter throws on non-hierarchical URIs, so the catch leaves authCode
                // null and the screen falls back to normal login.
                try {
                    uri.getQueryParameter("route")
                    authCode = uri.getQueryParameter("authCode")
                } catch (ignored: Exception) {
                }
                if (!TextUtils.isEmpty(authCode)) {
                    // Ending the animators snaps the buttons to their final position and full
                    // opacity before the progress HUD covers the screen.
                    if (buttonsBounceAnim != null) buttonsBounceAnim!!.end()
                    if (buttonsFadeAnim != null) buttonsFadeAnim!!.end()
                    XCProgressHUD.show(
                        this,
                        getString(R.string.login_activity_logging)
                    )
                    // The HUD is hidden here only on failure. On success finishLogin either
                    // finishes the activity or moves on to phone verification, and authInfoId 1
                    // becomes its second flag.
                    val login = AuthCodeLogin(authCode, object : AuthCodeLogin.LoginListener {
                        override fun onLoginResult(success: Boolean, code: Int, errorMsg: String?, isRegister: Boolean, authInfoId: Int) {
                            if (success) {
                                finishLogin(
                                    isRegister,
                                    authInfoId == 1
                                )
                                ClickTracker.trackTagClick(this@LandingActivity, "绘本登录成功")
                            } else {
                                XCProgressHUD.hide(this@LandingActivity)
                                ToastUtils.showShort(errorMsg)
                            }
                        }
                    })
                    login.login()
                }
            }
        }
    }

    private fun bindViews() {
        // 动画
        val screenHeight = AndroidUtils.getScreenHeight(this)
        val offset = AndroidUtils.dpToPx(20f, this)
        // Worked example: a 2000 px screen at density 3 gives 60 + 2000 × 0.07066381 ≈ 201.3 px,
        // which is the starting drop below the resting position.
        val offsetY: Float = offset + screenHeight * 0.07066381f
        findViewById<View>(R.id.vgButtons).translationY = offsetY
        // Keyframes trace a damped bounce. With offsetY 201.3 the path is 201.3, −40.3, 40.3,
        // −20.1, 20.1, and finally 0, so the button group always ends at its laid-out position.
        var animator: ObjectAnimator = ObjectAnimator.ofFloat(findViewById<View>(R.id.vgButtons), "translationY", offsetY, -offsetY * 0.2f, offsetY * 0.2f, -offsetY * 0.1f, offsetY * 0.1f, 0.0f)
        animator.duration = 1000
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.startDelay = 1000
        animator.start()
        buttonsBounceAnim = animator
        // Alpha is set to 0 first so the buttons stay invisible during the 1 s start delay. The
        // 500 ms fade then overlaps the first half of the 1000 ms bounce.
        findViewById<View>(R.id.vgButtons).alpha = 0f
        animator =
            ObjectAnimator.ofFloat(findViewById<View>(R.id.vgButtons), "alpha", 0.0f, 1.0f)
                .apply {
                    duration = 500
                    interpolator = AccelerateDecelerateInterpolator()
                    startDelay = 1000
                    start()
                }
        buttonsFadeAnim = animator

    }

    override fun getLayoutResId(): Int = R.layout.activity_app_landing

    override fun isAvailable(): Boolean = true

    override fun initViews() {

    }

    /**
     * Sets the logo image and moves it to a vertical bias of 0.25. If loading the image runs out
     * of memory, a white root background is used instead. initData calls it, and so does every
     * configuration change.
     */
    private fun setupNavigationBar() {
        try {
            findViewById<ImageView>(R.id.imgLogo)
                .setImageResource(R.drawable.img_launcher)
            (findViewById<ImageView>(R.id.imgLogo)
                .layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.25f
        } catch (e: OutOfMemoryError) {
            rootLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    override fun initData() {
        // When ThirdPartChecker reports third-party login disabled, the main button becomes a
        // plain centred phone-login button and the separate phone link is hidden, so only one
        // phone entry is shown.
        if (isPhoneLoginOnly) {
            findViewById<View>(R.id.textPhoneLogin).visibility = View.GONE
            findViewById<DrawableCenterTextView>(R.id.btnLogin).text = getString(R.string.phone_login)
            findViewById<DrawableCenterTextView>(R.id.btnLogin).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            findViewById<DrawableCenterTextView>(R.id.btnLogin).gravity = Gravity.CENTER
            findViewById<DrawableCenterTextView>(R.id.btnLogin).setBackgroundResource(R.drawable.bg_blue_corner_24)
        }
        // The reading-app login link is hidden when that app is not installed, since its click
        // handler needs the app to receive the link.
        if (!AppInstallChecker.isReadingAppInstalled(this)) {
            findViewById<View>(R.id.textLoginReading).visibility = View.GONE
        }
        setupNavigationBar()
        // Sets and fades in the slogan, whatever the method name suggests.
        dismissDialogsOnRotate()
    }

    override fun getTag(): String? {
        return "Login_Page"
    }

    override fun initListeners() {
        // isPhoneLoginOnly is re-read on every click, so the button's action matches the
        // relabelling that initData applied.
        findViewById<DrawableCenterTextView>(R.id.btnLogin).setOnClickListener {
            if (isPhoneLoginOnly) {
                ClickTracker.trackTagClick(this@LandingActivity, "点击手机号登录")
                LoginActivity.startViaRouter(
                    this@LandingActivity,
                    2
                )
            } else {
                ClickTracker.trackTagClick(this@LandingActivity, "点击微信登录")
                AppServices.getThirdPartyManager().login(
                    this@LandingActivity, ShareUtils.SharePlatform.kWeiXin,
                    object : ThirdPartLogin.ThirdPartLoginListener {
                        // The HUD shown here is hidden at the start of the five-argument onResult,
                        // on both success and failure.
                        override fun onLoginStart() {
                            XCProgressHUD.show(
                                this@LandingActivity,
                                this@LandingActivity.getString(R.string.login_activity_logging)
                            )
                        }
                    },
                    object : PhoneLogin.ExtendedCallback {
                        // This three-argument overload is left empty; only the five-argument one
                        // carries the outcome this screen uses.
                        override fun onResult(
                            success: Boolean,
                            code: Int,
                            flag: String?
                        ) {
                        }

                        override fun onResult(
                            success: Boolean,
                            code: Int,
                            errMsg: String?,
                            isNewReginster: Boolean,
                            authInfoId: Int
                        ) {
                            XCProgressHUD.hide(this@LandingActivity)
                            if (success) {
                                finishLogin(
                                    isNewReginster,
                                    authInfoId == 1
                                )
                                ClickTracker.trackTagClick(
                                    this@LandingActivity,
                                    "微信登录成功"
                                )
                            } else {
                                ToastUtils.showShort(errMsg)
                            }
                        }
                    }
                )
            }
        }
        findViewById<View>(R.id.textPhoneLogin).setOnClickListener {
            ClickTracker.trackTagClick(this@LandingActivity, "点击手机号登录")
            LoginActivity.startViaRouter(
                this@LandingActivity,
                2
            )
        }
        // Paired with removeListener in onDestroy so the config service drops this activity when
        // it is destroyed.
        AppServices.getOnlineConfig().addListener(this)
        findViewById<TextView>(R.id.text_agreement)
            .setOnClickListener {
                WebViewActivity.openUrl(
                    this@LandingActivity,
                    "https://www.app-vendor.example/main/info/policy/user"
                )
                ClickTracker.trackTagClick(this@LandingActivity, "点击隐私政策")
            }
        findViewById<TextView>(R.id.privateText)
            .setOnClickListener {
                WebViewActivity.openUrl(
                    this@LandingActivity,
                    ShareUrl.kPrivateTextV2.url
                )
                ClickTracker.trackTagClick(this@LandingActivity, "点击隐私政策")

            }
        findViewById<TextView>(R.id.childPrivateText)
            .setOnClickListener {
                WebViewActivity.openUrl(
                    this@LandingActivity,
                    "https://www.app-vendor.example/main/info/policy/childprivacy"
                )
                ClickTracker.trackTagClick(this@LandingActivity, "点击隐私政策")
            }
        findViewById<TextView>(R.id.textLoginReading).setOnClickListener {
            ClickTracker.trackTagClick(this@LandingActivity, "点击绘本登录")

            // scheme first holds the full back link placed in webUrl as back_scheme. It is then
            // reassigned to the bare scheme, which is sent as the type parameter.
            var scheme = "spelling-app://app-vendor.example/applinks"
            val webUrl =
                "https://www.app-vendor.example/wechat_course/app/app-login.html?back_scheme=$scheme"
            scheme = "spelling-app"
            var intent = Intent()
            // Two layers of encoding: the web URL with both parameters is encoded into the
            // /web?url= route, and that route is encoded again as the route parameter. Each
            // receiver then decodes exactly one level.
            intent.data = Uri.parse(
                "reader-app://app-vendor.example/applinks?route=" + Uri.encode(
                    "/web?url=" + Uri.encode(
                        "$webUrl&type=$scheme"
                    )
                )
            )
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // The link is started, and the landing screen finished, only if some activity resolves
            // it. Otherwise the click only records the tracking tag.
            if (intent.resolveActivityInfo(
                    getPackageManager(),
                    131072
                ) != null
            ) {
                startActivity(intent)
                finish()
            }
        }

    }

    private fun dismissDialogsOnRotate() {
        // 口号
        val slogan: String = AppServices.getOnlineConfig().getString("slogan").toString()
        findViewById<TextView>(R.id.textSlogan).text = slogan
        if (slogan.isNotEmpty()) {
            findViewById<TextView>(R.id.textSlogan).alpha = 0.0f
            mSloganAnim.duration = 2000
            mSloganAnim.start()
        }
    }

    /**
     * Lazy, so the animator targets the slogan view only on first use, after the views exist.
     */
    val mSloganAnim: ObjectAnimator by lazy { ObjectAnimator.ofFloat(findViewById<TextView>(R.id.textSlogan), "alpha", 0.0f, 1.0f) }

    override fun onConfigChanged() {

    }

    override fun onDestroy() {
        super.onDestroy()
        AppServices.getOnlineConfig().removeListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the logo image and bias after rotation or any other configuration change this
        // activity receives.
        setupNavigationBar()
    }

    /**
     * Shared by every handleVerifyAfterLogin call for the activity's lifetime.
     */
    private val loginHelper = ShanyanLoginHelper()
    private val isPhoneLoginOnly: Boolean
        private get() = !ThirdPartChecker.isEnabled(this)

    /**
     * Order matters. Request 4 only hides the HUD. An OK result from any request opens the game
     * before request 3 is checked. Results 2 (force bind phone) and RESULT_FIRST_USER (bind phone)
     * of the login screen go to phone binding. Request 3 logs out only for other results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4) {
            XCProgressHUD.hide(this)
        } else if (resultCode == Activity.RESULT_OK) {
            openFlashWordGame(this, launchUri)
            ClickTracker.trackTagClick(this, "手机号登录成功")
            finish()
        } else if (resultCode == 2 || resultCode == Activity.RESULT_FIRST_USER) {
            handleVerifyAfterLogin()
        } else if (requestCode == 3) {
            AppServices.getAccountManager().logout()
        }
    }

    /**
     * The first_login key is written once and never overwritten afterwards. The crash reporter is
     * tagged with the account's user ID before routing. Returning users go straight to the game
     * with launchUri, and new registrations must verify a phone first.
     */
    private fun finishLogin(isNewRegister: Boolean, isParentAuth: Boolean) {
        if (!AppServices.getSharedPreferences().contains("first_login")) {
            AppServices.getSharedPreferences().edit().putBoolean("first_login", true)
                .apply()
        }
        val account = AppServices.getAccountManager()
        CrashReport.setUserId(java.lang.Long.toString(account.userId))
        if (!isNewRegister) {
            openFlashWordGame(this, launchUri)
            finish()
        } else {
            handleVerifyAfterLogin()
        }
    }

    /**
     * With the bind path in loginHelper, each callback leads to a different screen. An error opens
     * phone editing, requesting permission when reasonCode is 200005. A bind success opens
     * password setup as request 5, a bind failure opens phone editing as request 3, and a phone
     * change opens the game. Without the bind path, phone editing opens directly as request 3.
     */
    private fun handleVerifyAfterLogin() {
        if (loginHelper.isShanyanBind) {
            loginHelper.startOneKeyLogin(this, object : ShanyanLoginHelper.Callback2 {
                override fun onError(reasonCode: Int) {
                    ClickTracker.trackTagClick(
                        this@LandingActivity, "闪验预取号失败 " + reasonCode.toString()
                    )
                    ModifyPhoneNumberActivity.startWithPermissionRequest(
                        this@LandingActivity,
                        reasonCode == 200005,
                        3
                    )
                }

                override fun onVerifyPageShown() {}
                override fun onBindSuccess() {
                    ModifyPasswordActivity.startForResult(
                        this@LandingActivity,
                        5
                    )
                }

                override fun onBindFail() {
                    ModifyPhoneNumberActivity.startForResult(
                        this@LandingActivity,
                        3
                    )
                    ClickTracker.trackTagClick(this@LandingActivity, "在闪验页面绑定手机号失败")
                }

                override fun onChangePhone() {
                    openFlashWordGame(this@LandingActivity)
                    finish()
                }
            })
        } else {
            ModifyPhoneNumberActivity.startForResult(
                this,
                3
            )
        }
    }

    /**
     * Opens the fixed, already URL-encoded /web game route through Router, with this activity as
     * the context.
     */
    fun openFlashWordGame(ctx: Context, route: String? = null) {
        Router.getInstance().open(
            this@LandingActivity, "/web?url=https%3A%2F%2Fwww.app-vendor.example%2Fwechat_course%2Fflash_word%2Fgame%2F%3Fset_orientation%3D2%26palfish_fullscreen%3D1%26disable_back_icon%3D1"
        )
    }

    companion object {
        @JvmStatic fun start(activity: Activity?) {
            // Opens by route, so no URI is attached and handleIntent performs no authCode login.
            Router.getInstance().open(activity, "/account/landing")
        }

        fun startLanding(activity: Activity) {
            activity.startActivity(Intent(activity, LandingActivity::class.java))
        }

        @JvmStatic fun startLandingWithUri(activity: Activity, uri: Uri?) {
            // The URI goes into the intent data, where handleIntent reads it during onCreate.
            val intent = Intent(activity, LandingActivity::class.java)
            intent.data = uri
            activity.startActivity(intent)
        }

        @JvmStatic fun startFromSplash(activity: SplashActivity, intent: Intent?) {
            // Forwards only the splash intent's data URI, or null when that intent is null.
            startLandingWithUri(activity, intent?.data)
        }
    }
}
