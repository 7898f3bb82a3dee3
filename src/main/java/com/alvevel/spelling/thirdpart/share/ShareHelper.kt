/*
 * Shares one piece of content to social channels. Callers first load content, media type, channel
 * handler and callback through the setters. They then either show a share dialog, whose selection
 * returns through onSelected, or call shareOnPlatform directly. onSelected maps a menu id to a
 * ShareUtils platform, or handles copy-link and in-app sharing itself. shareOnPlatform then picks
 * a share-manager method by mediaType and passes it the stored fields, so all setters must run
 * before the share is triggered.
 */
package com.alvevel.spelling.thirdpart.share

import android.app.Activity
import android.graphics.Bitmap
import cn.cydevex.ui.widget.XCEditSheet
import cn.cydevex.web.WebBridge2
import com.alvevel.spelling.R
import com.alvevel.spelling.app.AppController
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.gsonparsemodel.ShareInfoItem
import com.alvevel.spelling.thirdpart.TencentShareManager
import com.alvevel.spelling.util.ClipboardUtil
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.obvalia.statistics.ShareUtils
import com.obvalia.statistics.UmengReporter

/**
 * 通用分享接口
 */
class ShareHelper @JvmOverloads constructor(private val activity: Activity,
                  private var title: String? = "分享给好友",
                  private var mediaType: MediaType2 = MediaType2.kWebPage) : ShareDlg.OnShareItemListener {
    /**
     * Keeps the default title and only picks the media type, giving Java callers a two-argument
     * form.
     */
    constructor(activity: Activity, type: MediaType2) : this(activity, "分享给好友", type)

    interface SharePreparedListener {
        fun onPrepared()
    }

    @JvmField
    var shareDialog: ShareDlg? = null
    /**
     * Handed to every share-manager call in shareOnPlatform; not invoked for copy-link or menu id
     * 7.
     */
    private var shareCallback: WebBridge2.ShareCallback? = null
    /**
     * Notified only when menu id 7 is chosen in onSelected.
     */
    private var sharePreparedListener: SharePreparedListener? = null
    private var text: String? = null
    /**
     * A non-null handler is forwarded only in the web-page branch, and it also triggers the
     * external-channel report in onSelected.
     */
    private var channelHandler: ShareInfo2? = null
    private var link: String? = null
    private var mediaUrl: String? = null
    private var thumbnail: Bitmap? = null  // 小图
    private var description: String? = null
    private var miniProgramThumb: Bitmap? = null  // 小程序背景图
    /**
     * Set in setContent; true only when both title and text are non-empty, so title "A" with text
     * "" gives false.
     */
    private var hasTitleAndText = false
    private var imagePath: String? = null
    /**
     * A value that passes checkArgs in setMiniProgram switches mediaType to kMiniProgram.
     */
    private var miniProgramObject: WXMiniProgramObject? = null

    companion object {
        @JvmStatic
        fun shareImage(activity: Activity, shareText: String?, image: Bitmap?, platform: ShareUtils.SharePlatform?, callback: WebBridge2.ShareCallback?) {
            // The two-argument constructor keeps the default title and routes dispatch to the
            // kImage branch.
            val shareHelper = ShareHelper(activity, MediaType2.kImage)
            shareHelper.setThumbnail(image)
            shareHelper.setShareCallback(callback)
            shareHelper.setImagePath(shareText)
            // Shares at once without a dialog; a null platform makes the call do nothing.
            shareHelper.shareOnPlatform(platform)
        }

        fun fetchShareInfo(addr: String, callback: (shareInfoItem: ShareInfoItem?) -> Unit) {
            ShareInfoCache.fetchShareInfo(addr, callback)
        }

        /**
         * setContent(model) reads only its title, text, link, thumbnail and description, while the
         * mini-program branch of shareOnPlatform fills every field.
         */
        class ShareModel {
            var title: String? = null
            var text: String? = null
            var link: String? = null
            var thumbnail: Bitmap? = null
            var description: String? = null
            var channelHandler: ShareInfo2? = null
            var miniProgramObject: WXMiniProgramObject? = null
            var miniProgramThumb: Bitmap? = null
        }
    }

    /**
     * @param  model  分享的信息
     */
    fun setContent(model: ShareModel) {
        // The model's channel handler and mini-program fields are not copied here;
        // setChannelHandler and setMiniProgram must be used for them.
        this.setContent(model.title, model.text, model.link, model.thumbnail, model.description)
    }

    fun setContent(title: String?, text: String?, link: String?, thumbnail: Bitmap?, description: String?) {
        this.setContent(title, text, link, thumbnail, description, false)
    }

    fun setContent(title: String?, text: String?, link: String?, thumbnail: Bitmap?, description: String?, fromServer: Boolean) {
        this.title = title
        // A null text is stored as "", but hasTitleAndText tests the original argument, so null
        // and "" both give false.
        this.text = text ?: ""
        this.link = link
        this.thumbnail = thumbnail
        this.description = description
        this.hasTitleAndText = (!title.isNullOrEmpty()) && !text.isNullOrEmpty()
    }

    fun setMiniProgram(miniProgramObject: WXMiniProgramObject?, miniProgramThumb: Bitmap?) {
        this.miniProgramObject = miniProgramObject
        this.miniProgramThumb = miniProgramThumb
        // mediaType changes only when checkArgs returns true; a null or invalid object leaves the
        // earlier type in place, and nothing switches it back.
        if (this.miniProgramObject?.checkArgs() == true) {
            this.mediaType = MediaType2.kMiniProgram
        }
    }

    fun setMediaType(type: MediaType2) {
        this.mediaType = type
    }

    fun setChannelHandler(handler: ShareInfo2?) {
        this.channelHandler = handler
    }

    fun setThumbnail(thumbnail: Bitmap?) {
        this.thumbnail = thumbnail
    }

    fun setImagePath(imagePath: String?) {
        this.imagePath = imagePath
    }

    /**
      显示分享对话框
     */
    fun performShareClick(shareText: String?, onlyShowEncourageShare: Boolean, listener: ShareDlg.OnShareItemListener?, performWithPlatformId: Int) {
        // Runs first so shareDialog refers to the new dialog before a button click is simulated.
        showShareDialog(shareText, onlyShowEncourageShare, listener)
        // 1: 微信好友, 2: 微信朋友圈
        this@ShareHelper.shareDialog?.apply {
            when (performWithPlatformId) {
                1 ->
                    friendsButton.performClick()
                2 ->
                    circleButton.performClick()
            }
        }
    }

    /**
     * 显示分享对话框
     */
    @JvmOverloads
    fun showShareDialog(shareText: String?, onlyShowEncourageShare: Boolean, listener: ShareDlg.OnShareItemListener? = null) {
        val sheetItems = ArrayList<XCEditSheet.SheetItem>()
        sheetItems.add(XCEditSheet.SheetItem(2, R.drawable.wx_circle_logo, activity.getString(R.string.wx_circle)))
        sheetItems.add(XCEditSheet.SheetItem(1, R.drawable.wx_logo, activity.getString(R.string.wx_friend)))
        sheetItems.add(XCEditSheet.SheetItem(3, R.drawable.sina_logo, activity.getString(R.string.sina)))
        if (TencentShareManager.isSupported(activity)) {
            sheetItems.add(XCEditSheet.SheetItem(5, R.drawable.qq_logo, activity.getString(R.string.qq)))
        }

        // Item 7 is the in-app share handled by onSelected.
        if (onlyShowEncourageShare) {
            sheetItems.add(XCEditSheet.SheetItem(7, AppController.instance().appShareLogoResId(), activity.getString(R.string.app_show_name)))
        }

        // Kept so performShareClick can reach its buttons; with no listener given, selections come
        // back to this helper's onSelected.
        shareDialog = ShareDlg.show(activity, shareText, onlyShowEncourageShare, listener ?: this)
    }

    fun setShareCallback(callback: WebBridge2.ShareCallback?) {
        shareCallback = callback
    }

    /**
     * Ids 1 to 5 map to WeChat friends, WeChat moments, Sina, Qzone and QQ; an unknown id leaves
     * shareChannel null, so shareOnPlatform does nothing.
     */
    override fun onSelected(menuId: Int) {
        var shareChannel: ShareUtils.SharePlatform? = null
        when (menuId) {
            1 -> shareChannel = ShareUtils.SharePlatform.kWeiXin
            2 -> shareChannel = ShareUtils.SharePlatform.kWeiXinCircle
            3 -> shareChannel = ShareUtils.SharePlatform.kSina
            4 -> shareChannel = ShareUtils.SharePlatform.kQzone
            5 -> shareChannel = ShareUtils.SharePlatform.kQQ
            6 -> {
                // Only the link is copied; no report is sent and shareCallback is not called.
                ClipboardUtil.copyToClipboard(activity, link)
                return
            }
            7 -> {
                // Handled inside the app: no platform share follows.
                sharePreparedListener?.onPrepared()
                UmengReporter.report(AppController.instance().application, if (AppController.isServicer()) "group_servicer" else "group_customer", "分享给小鹿好友")
                return
            }
        }
        if (null != channelHandler) {
            UmengReporter.report(AppController.instance().application, if (AppController.isServicer()) "group_servicer" else "group_customer", "分享给外部渠道")
        }

        shareOnPlatform(shareChannel)
    }

    fun shareOnPlatform(shareChannel: ShareUtils.SharePlatform?) {
        // A null channel skips every branch, including the callback.
        shareChannel?.apply {
            // The type current at call time decides the branch; kText falls to else and shares
            // nothing.
            when (mediaType) {
                MediaType2.kWebPage -> AppServices.getShareManager().shareLink(
                        this, activity, title, text, link, thumbnail, description, hasTitleAndText, channelHandler, shareCallback)
                // Music and video also pass mediaUrl; only the web-page branch passes
                // channelHandler.
                MediaType2.kMusic -> AppServices.getShareManager().shareLinkWithLogo(this@apply, activity,
                        title, text, mediaUrl, link, thumbnail, description, hasTitleAndText, shareCallback)
                MediaType2.kVideo -> AppServices.getShareManager().shareLinkToWeixin(
                        this, activity, title, text, mediaUrl, link, thumbnail, description, hasTitleAndText, shareCallback)
                MediaType2.kImage -> AppServices.getShareManager().shareImage(
                        this, activity, title, thumbnail, imagePath, shareCallback)
                MediaType2.kMiniProgram -> {
                    // A fresh model is built from the current fields so shareContent receives the
                    // mini-program object and its background image together with the page data.
                    val model = ShareModel()
                    model.title = title
                    model.text = text
                    model.link = link
                    model.thumbnail = thumbnail
                    model.description = description
                    model.miniProgramThumb = miniProgramThumb
                    model.miniProgramObject = miniProgramObject

                    AppServices.getShareManager().shareContent(
                            this, activity, model, hasTitleAndText, shareCallback, null)
                }
                else -> {}
            }
        }
    }

    enum class MediaType2 {
        kImage, kText, kWebPage, kMusic, kVideo, kMiniProgram
    }
}
