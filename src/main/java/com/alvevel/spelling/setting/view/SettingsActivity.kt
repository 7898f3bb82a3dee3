/*
 * Builds the account settings screen, where the user edits the child's profile (avatar, nickname,
 * sex and birthday), the bound phone number and the password, and can also rate, share, check for
 * updates, open companion apps and log out. initData wires the update checker and then calls
 * setupViews, which binds the profile rows to UserSettingViewModel's LiveData and asks it to
 * refresh. initListeners routes each row's click to a dialog, another activity or a view-model
 * update. Changes come back to the screen through LiveData, the update callback, event-bus events
 * and the re-read in onResume.
 */
package com.alvevel.spelling.setting.view

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.cydevex.media.AndroidUtils
import cn.cydevex.media.TalkJuniorAppHelper
import cn.cydevex.ui.widget.DatePickerDlg
import cn.cydevex.webview.WebViewActivity

import com.android.camera.CropImageIntentBuilder
import com.alvevel.spelling.R
import com.alvevel.spelling.account.account.ModifyNickNameActivity
import com.alvevel.spelling.account.account.ModifyPasswordActivity
import com.alvevel.spelling.account.account.ModifyPhoneNumberActivity
import com.alvevel.spelling.activity.picture.PickPictureActivity
import com.alvevel.spelling.app.AppController
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.setting.viewmodel.UserSettingViewModel
import com.alvevel.spelling.thirdpart.share.ShareUrl
import com.alvevel.spelling.thirdpart.share.ShareHelper
import com.alvevel.spelling.user.SexChangeDlg
import com.alvevel.spelling.util.ActivityUtil
import com.alvevel.spelling.util.tracking.ClickTracker
import com.alvevel.spelling.util.update.ApkUpdateManager
import com.alvevel.spelling.util.update.AppUpdateChecker
import com.obvalia.log.ParamMap
import com.obvalia.statistics.UmengReporter
import com.obvalia.route.Router
import com.obvalia.utils.AppInfoUtils
import com.obvalia.utils.EnumHolder
import com.obvalia.utils.toast.ToastUtils

import java.io.File
import java.util.Calendar

import org.koin.android.viewmodel.ext.android.viewModel

class SettingsActivity : PickPictureActivity(), AppUpdateChecker.UpdateListener {
    /**
     * Assigned only in initData; the click handlers dereference it with !!, so they rely on
     * initData having run before any tap.
     */
    private var updateManager: ApkUpdateManager? = null
    /**
     * Holds either the cached info read in initData or the fresh info delivered to onUpdateResult;
     * the update dialog and download URL are taken from it.
     */
    private var versionInfo: AppUpdateChecker.UpdateInfo? = null
    /**
     * Counts consecutive taps on tvChannel; resetClickRunnable sets it back to zero after a pause.
     */
    private var clickCount: Int = 0
    private val resetClickRunnable = Runnable{ clickCount = 0 }


    private val userViewModel: UserSettingViewModel by viewModel()

    private val tvVersion by lazy { findViewById<TextView>(R.id.tvVersion) }
    private val tvPalfishJunior by lazy { findViewById<TextView>(R.id.tvPalfishJunior) }
    private val tvUserName by lazy { findViewById<TextView>(R.id.tvUserName) }
    private val tvKidSex by lazy { findViewById<TextView>(R.id.tvKidSex) }
    private val tvBirthDay by lazy { findViewById<TextView>(R.id.tvBirthDay) }
    private val tvPhoneNumber by lazy { findViewById<TextView>(R.id.tvPhoneNumber) }
    private val imvAvatar by lazy { findViewById<ImageView>(R.id.imvAvatar) }
    private val vgPalFish by lazy { findViewById<View>(R.id.vgPalFish) }
    private val ivNew by lazy { findViewById<View>(R.id.ivNew) }
    private val tvLogOffText by lazy { findViewById<View>(R.id.tvLogOffText) }
    private val tvModifyPwd by lazy { findViewById<View>(R.id.tvModifyPwd) }
    private val vgAvatar by lazy { findViewById<View>(R.id.vgAvatar) }
    private val vgUserName by lazy { findViewById<View>(R.id.vgUserName) }
    private val vgKidSex by lazy { findViewById<View>(R.id.vgKidSex) }
    private val vgBirthday by lazy { findViewById<View>(R.id.vgBirthday) }
    private val tvGoRate by lazy { findViewById<View>(R.id.tvGoRate) }
    private val tvShareToFriend by lazy { findViewById<View>(R.id.tvShareToFriend) }
    private val vgUpdate by lazy { findViewById<View>(R.id.vgUpdate) }
    private val tvLogout by lazy { findViewById<View>(R.id.tvLogout) }
    private val img_junior by lazy { findViewById<View>(R.id.img_junior) }
    private val img_reading by lazy { findViewById<View>(R.id.img_reading) }
    private val tvPrivateText by lazy { findViewById<View>(R.id.tvPrivateText) }
    private val vgPhoneNumber by lazy { findViewById<View>(R.id.vgPhoneNumber) }
    private val tvChannel by lazy { findViewById<View>(R.id.tvChannel) }

    override fun onPictureSelected(selectedPicture: Bitmap?) {

    }

    override fun getLayoutResId(): Int =
            R.layout.activity_settings

    override fun getTag(): String? = "Set_Page"

    override fun initViews() {

    }


    /**
     * The listener is set before requestVersionCheck so that a result reported by the checker
     * reaches onUpdateResult. The cached info is then read so the update row works even before
     * that result arrives.
     */
    override fun initData() {
        val updateChecker = AppUpdateChecker.getInstance()
        updateManager = ApkUpdateManager.getInstance()
        updateChecker.setListener(this)
        updateChecker.requestVersionCheck()
        versionInfo = AppUpdateChecker.UpdateInfo.load()
        // A new version is assumed only when cached info exists and the checker also reports
        // canUpdate; onUpdateResult can later set the flag to true.
        hasNewVersion = versionInfo != null && updateChecker.canUpdate
        setupViews()
    }

    private fun setupViews() {
        navBar?.setLeftText(getString(R.string.settings))
        tvVersion.text = AppInfoUtils.getVersionName(AppController.instance().application)
        setupNavigationBar()
        // Hides the companion-app row for one specific distribution channel.
        if (AppServices.getDeviceInfo().getChannel() == "vivo") {
            vgPalFish.visibility = View.GONE
        }


        // The "new" badge follows canUpdate when the screen is built; it is not re-evaluated later
        // when onUpdateResult fires.
        if (AppUpdateChecker.getInstance().canUpdate) {
            ivNew.visibility = View.VISIBLE
        } else {
            ivNew.visibility = View.GONE
        }


        // Passing 0 for all four sides removes any compound drawables the layout gave this label.
        tvPalfishJunior.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        tvLogOffText.setOnClickListener {
            LogOffActivity.startActivity(this, ParamMap())
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        // Runs for every kidInfo emission and also ends the loading indicator. A null kidInfo
        // resets only the avatar and leaves the text rows as they were. Missing values are shown
        // in main_red as prompts to fill in.
        userViewModel.kidInfoLiveData.observe(this, Observer {
            kidInfo ->
            dismissLoading()
            if (kidInfo == null) {
                imvAvatar.setImageResource(R.drawable.child_default_avatar)
            } else {
                if (TextUtils.isEmpty(kidInfo.name)) {
                    tvUserName.setTextColor(resources.getColor(R.color
                            .main_red))
                    tvUserName.text = ""
                } else {
                    tvUserName.setTextColor(resources.getColor(R.color.text_color_supplement))
                    tvUserName.text = kidInfo.name
                }
                setBirthdayText(kidInfo.childBirthString)
                setSexText(kidInfo.sexString)
                // Avatar precedence is URL first, then an in-memory bitmap, then the default
                // drawable. For example, an empty URL with a non-null avatarBitmap shows that
                // bitmap.
                if (TextUtils.isEmpty(kidInfo?.avatar)) {
                    if (null == kidInfo?.avatarBitmap) {
                        imvAvatar.setImageResource(R.drawable.child_default_avatar)
                    } else {
                        imvAvatar.setImageBitmap(kidInfo?.avatarBitmap)
                    }

                } else {
                    AppServices.getImageService().displayImageWithPlaceholder(kidInfo?.avatar, imvAvatar, 0)
                }
            }
        })

        userViewModel.messageLiveData.observe(this, ToastObserver)

        // Called only after both observers are registered, so the result of the refresh is
        // rendered and its messages are toasted.
        userViewModel.refreshKidInfo()
    }

    /**
     * An empty or null sex shows the red "input" prompt; any other string is shown as given.
     */
    private fun setSexText(sex: String?) {
        if (TextUtils.isEmpty(sex)) {
            tvKidSex.setTextColor(resources.getColor(R.color
                    .main_red))
            tvKidSex.setText(R.string.input_kid_sex)
        } else {
            tvKidSex.setTextColor(resources.getColor(R.color.text_color_supplement))
            tvKidSex.text = sex
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the phone on every resume updates the phone and password rows after returning
        // from ModifyPhoneNumberActivity or ModifyPasswordActivity.
        setupNavigationBar()
        ApkUpdateManager.getInstance().clearBadge()
    }

    /**
     * Same pattern as setSexText: empty shows a red prompt, otherwise the string is shown in the
     * supplement color.
     */
    private fun setBirthdayText(birthday: String?) {
        if (TextUtils.isEmpty(birthday)) {
            tvBirthDay.setTextColor(resources.getColor(R.color
                    .main_red))
            tvBirthDay.setText(R.string.input_birthday)
        } else {
            tvBirthDay.setTextColor(resources.getColor(R.color.text_color_supplement))
            tvBirthDay.text = birthday
        }


    }

    /**
     * Despite its name, this fills the phone-number row. With no phone bound it shows a red bind
     * prompt and hides the change-password entry, since that entry appears only when a phone
     * exists.
     */
    private fun setupNavigationBar() {
        val accountManager = AppServices.getAccountManager()
        if (TextUtils.isEmpty(accountManager.phone)) {
            tvPhoneNumber.setTextColor(resources.getColor(R.color
                    .main_red))
            tvPhoneNumber.text = getString(R.string.bind_phone_number_title)
            tvModifyPwd.visibility = View.GONE
        } else {
            tvPhoneNumber.setTextColor(resources.getColor(R.color.text_color_supplement))
            tvPhoneNumber.text = accountManager.phone
            tvModifyPwd.visibility = View.VISIBLE
        }
    }



    override fun initListeners() {
        vgAvatar.setOnClickListener {
            UmengReporter.report(AppController.instance().application, "Set_Page", "")
            launchPicker()

            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        vgUserName.setOnClickListener {
            UmengReporter.report(AppController.instance().application, "Set_Page", "")
            ModifyNickNameActivity.start(this, 1)
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        // The dialog is preselected with the loaded sex, or -1 when no kid info has arrived yet.
        // The chosen value goes straight to updateIntValue.
        vgKidSex.setOnClickListener{
            SexChangeDlg.show(this, object : SexChangeDlg.OnActionListener {
                override fun onSelected(sex: Int) {
                    userViewModel.updateIntValue(sex)
                    ClickTracker.trackTagClick(this@SettingsActivity, if (sex == 0) "" else "")
                }

            },SexChangeDlg.SexChangeConfig().apply {
                this.sex = userViewModel.kidInfoLiveData.value?.sex ?: -1
            })
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        tvModifyPwd.setOnClickListener {
            ModifyPasswordActivity.start(this)
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }


        // Opens the birthday date picker built in dismissTopDialog.
        vgBirthday.setOnClickListener {
            UmengReporter.report(AppController.instance().application, "Set_Page", "")
            dismissTopDialog()
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }


        tvGoRate.setOnClickListener {
            UmengReporter.report(AppController.instance().application, "Set_Page", "")
            openMarket()
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        tvShareToFriend.setOnClickListener {
            UmengReporter.report(AppController.instance().application, "Set_Page", "分享给好友点击")
            shareApp()
            ClickTracker.trackTagClick(this@SettingsActivity, "分享给好友点击" )
        }

        // The order of checks matters: an active download wins and only shows a toast. Otherwise
        // an update dialog appears only when hasNewVersion is set and the channel check passes,
        // and only a confirmed dialog starts downloadOrInstall with the stored URL. Every other
        // case reports that the app is already the latest version.
        vgUpdate.setOnClickListener {
            if (updateManager!!.isDownloading()) {
                ToastUtils.showShort(R.string.downloading)
            } else if (hasNewVersion && "" != AppServices.getDeviceInfo().getChannel()) {
                updateManager!!.showUpdateDialog(this, versionInfo
                ) { confirmed ->
                    if (confirmed) {
                        updateManager!!.downloadOrInstall(versionInfo!!.url)
                    }
                }
            } else {
                ToastUtils.showShort(R.string.latest_version)
            }
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        tvLogout.setOnClickListener {
            UmengReporter.report(AppController.instance().application, "Set_Page", "退出登录点击")
            logOut()
            ClickTracker.trackTagClick(this@SettingsActivity, "退出登录点击" )
        }

        // When the companion app is installed, it is launched directly. When it is not installed,
        // dismissDialogsOnRotate decides between a direct APK download and the app market.
        img_junior.setOnClickListener {
            if (!TalkJuniorAppHelper
                            .isTalkJuniorInstalled(this)) {
                if (dismissDialogsOnRotate()) {
                    if (updateManager!!.isDownloading()) {
                        ToastUtils.showShort(R.string.downloading)
                    } else {
                        updateManager!!.downloadApk("http://appdownload" +
                                ".example/app/android" +
                                "/junior.apk")
                    }
                } else {
                    TalkJuniorAppHelper.openInMarket(this)
                }
            } else {
                TalkJuniorAppHelper.launchTalkJunior(this)
            }
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        // Same flow as img_junior, but uses AndroidUtils for the install check, the market and the
        // launch.
        img_reading.setOnClickListener {
            if (!AndroidUtils.isAppInstalled(this, "")) {
                if (dismissDialogsOnRotate()) {
                    if (updateManager!!.isDownloading()) {
                        ToastUtils.showShort(R.string.downloading)
                    } else {
                        updateManager!!.downloadApk("http://appdownload" +
                                ".example/app/reading_android" +
                                "/prod/reading.apk")
                    }
                } else {
                    AndroidUtils.openMarket(this, "")
                }
            } else {
                AndroidUtils.launchApp(this, "")
            }
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        tvPrivateText.setOnClickListener {
            WebViewActivity.openUrl(this, ShareUrl.kPrivateText.getUrl())
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        vgPhoneNumber.setOnClickListener {
            val accountManager = AppServices.getAccountManager()
            ModifyPhoneNumberActivity.startWithOldPhone(this, accountManager.phone)
            ClickTracker.trackTagClick(this@SettingsActivity, "" )
        }

        // eight quick taps show the channel name; the counter resets after two seconds
        tvChannel.setOnClickListener {
            // The toast fires only on exactly the eighth tap. A ninth tap within the window keeps
            // counting without toasting until a two-second pause resets the count.
            clickCount ++
            if (clickCount == 8) {
                ToastUtils.showLong(AppServices.getDeviceInfo().getChannel())
            }
            // Removing the pending runnable before posting it again restarts the two-second window
            // on every tap.
            tvChannel.removeCallbacks(resetClickRunnable)
            tvChannel.postDelayed(resetClickRunnable, 2000)
        }
    }

    // the channel check has no effect: direct download stays off for every channel
    private fun dismissDialogsOnRotate(): Boolean {
        when (AppServices.getDeviceInfo().getChannel()
        ) {
            "yidong", "googleplay" -> {
            }
        }
        return false
    }



    /**
     * Declared here but initialized at construction, so it is already false when initData assigns
     * it.
     */
    private var hasNewVersion: Boolean = false

    override fun onUpdateResult(success: Boolean, updatable: Boolean, data: AppUpdateChecker.UpdateInfo?, errorMsg: String?) {

        // Failed or non-updatable results are ignored, leaving any cached versionInfo and flag in
        // place. A usable result replaces versionInfo and is persisted with save().
        if (success && updatable) {
            hasNewVersion = true
            versionInfo = data
            data?.save()
        }
    }

    /**
     * Birth is stored in seconds, and 0 means unset, so the picker then opens on today. For
     * example, birth 86400 gives calendar.timeInMillis 86,400,000.
     */
    private fun dismissTopDialog() {
        val initDate = userViewModel.kidInfoLiveData?.value?.birth ?: 0

        val birthdayInSecond = if (initDate == 0L) {
            System.currentTimeMillis() / 1000
        } else {
            initDate
        }


        val calendar = Calendar.getInstance()
        calendar.timeInMillis = birthdayInSecond * 1000
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        DatePickerDlg(this, year, month,
                day, object : DatePickerDlg.OnDateSetCallback {
            // The picker returns milliseconds, which are divided by 1000 so the stored value stays
            // in seconds like birth. The waiting dialog is shown until kidInfoLiveData emits and
            // its observer calls dismissLoading.
            override fun onDateSet2(year: Int, month: Int, day: Int, time: Long) {
                showWaitingDialog(false, true)
                userViewModel.updateLongValue(time / 1000)
            }
        }).apply {
            // Capping maxDate at now keeps the user from choosing a future birthday.
            this.datePicker.maxDate = System.currentTimeMillis()
            show()
        }
    }


    private fun openMarket() {
        // Opens this app's own package page through the market URI scheme. If no installed
        // activity handles that URI, startActivity throws ActivityNotFoundException, which is
        // turned into a toast.
        try {
            val marketUri = Uri.parse("market" +
                    "://details?id=" + AppController.instance()
                    .application
                    .packageName)
            val marketIntent = Intent(Intent.ACTION_VIEW,
                    marketUri)
            startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            ToastUtils.showShort(R.string.market_not_exist)
        }

    }

    private fun shareApp() {
        val shareHelper = ShareHelper(this)
        val shareTitle = getString(R.string.share)
        val accountManager = AppServices.getAccountManager()
        val uid = accountManager.userId
        // The share URL template is filled with the current user id, so each share link carries
        // the sharer's uid.
        val shareUrl = String.format(ShareUrl.kSharePictureBookApp.getUrl(), uid)
        val bitmapDrawable = resources.getDrawable(R.drawable
                .img_app_logo) as BitmapDrawable
        shareHelper.setContent("宝贝很喜欢「星星拼读」，推荐给你宝贝一起学英语",
                "见词能说 听音能写 让孩子爱上开口说英语",
                shareUrl, bitmapDrawable.bitmap, null)
        shareHelper.showShareDialog(shareTitle, false)
    }


    private fun logOut() {
        AppServices.getAccountManager().logout()
        // The tab host's logout action takes the app back to the landing screen.
        startActivity(Intent(this, com.alvevel.spelling.activity.main.MainActivity::class.java).putExtra("action", "logout"))
    }


    /**
     * A single stateless instance is shared as the observer for messageLiveData; null messages are
     * dropped, and any other message is shown as a long toast.
     */
    private object ToastObserver : Observer<String> {
        fun showToast(message: String?) {
            if (null != message) {
                ToastUtils.showLong(message)
            }
        }

        override fun onChanged(t: String?) {
           showToast(t)
        }
    }

    /**
     * Handles the nickname-change event: the value is cast with as?, so a non-String value clears
     * the name text instead of throwing.
     */
    override fun onEventMainThread(event: EnumHolder) {
        super.onEventMainThread(event)
        if (event.type == EventType.kChangeName) {
            tvUserName.text = event.value as? String
        }
    }

    /**
     * Hands the uploading of the picked image to the view model's uploadAvatar.
     */
    override fun uploadTempFile() {
        userViewModel.uploadAvatar()
    }

    /**
     * The cropper writes an 800 by 800 JPEG into the view model's avatarFile. Its result returns
     * to this activity under requestClipCode.
     */
    override fun cropPicture(croppingPath: String?) {
        userViewModel.loadKidInfo()
        // The output URI is taken from avatarFile immediately after loadKidInfo.
        val crop = CropImageIntentBuilder(800, 800, Uri.fromFile(userViewModel.avatarFile))

        crop.setOutlineColor(resources.getColor(R.color.main_blue))
        crop.setOutputFormat(Bitmap.CompressFormat.JPEG.toString())
        crop.setSourceImage(Uri.fromFile(File(croppingPath)))

        val intent = crop.getIntent(this)
        startActivityForResult(intent, requestClipCode)
    }

    override fun onResult(success: Boolean, message: String?) {
    }

    enum class EventType{
        kChangeName
    }

    /**
     * 直接打开路由
     */
    companion object Launchser {
        /**
         * open setting along the route
         *
         * @param from context whose activity opens the route
         */
        fun openSettingsRoute(from: Context?) {
            // A context that resolves to no activity makes this call do nothing.
            val activity = ActivityUtil.getActivity(from)
            if (null != activity) {
                Router.getInstance().open(activity, "/app/setting")
            }
        }

        /**
         * JvmStatic lets Java code call launch directly on SettingsActivity instead of through the
         * Launchser companion object.
         */
        @JvmStatic
        fun launch( activity: Activity, shareCode: String?) {
            val intent = Intent(activity, SettingsActivity::class.java)
            // Passes shareCode under "extra_code"; it may be null.
            intent.putExtra("extra_code", shareCode)
            activity.startActivity(intent)
        }
    }


}
