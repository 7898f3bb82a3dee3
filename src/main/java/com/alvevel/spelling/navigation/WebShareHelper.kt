/*
 * Builds and launches shares for a web page. shareWebPage fills missing fields from the page and
 * from each other, and builds a MessageCard payload. It then loads the avatar, and an optional
 * mini-program image, asynchronously. Only after those loads does it configure ShareHelper and
 * either share to one platform or show the picker. shareCardObject shows the dialog for a
 * ready-made card; once a channel is chosen, it downloads the card image to a fixed cache file to
 * use as the thumbnail. The latest download is kept so release can cancel it.
 */
package com.alvevel.spelling.navigation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import cn.cydevex.image.ImageService
import cn.cydevex.ui.widget.XCProgressHUD
import cn.cydevex.web.WebBridge2
import cn.cydevex.webview.BaseWebView
import cn.weldalor.chat.MessageType
import com.alvevel.spelling.R
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.im.model.MessageCard
import com.alvevel.spelling.settings.ShareLink
import com.alvevel.spelling.thirdpart.share.MiniProgramShare
import com.alvevel.spelling.thirdpart.share.ShareDlg
import com.alvevel.spelling.thirdpart.share.ShareHelper
import com.alvevel.spelling.thirdpart.share.ShareInfo2
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.smtt.sdk.WebView
import com.obvalia.log.ParamMap
import com.obvalia.network.DownloadRequest
import com.obvalia.statistics.ShareUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class WebShareHelper(private val activity: Activity) {
    /**
     * Latest card-image download; replaced on every channel selection and cancelled by release.
     */
    private var uploadTask: DownloadRequest? = null
    /**
     * Card kept for the dialog listener, which reads it only when a channel is picked.
     */
    private var shareCard: MessageCard? = null
    private val shareHandler: ShareHelper = ShareHelper(activity)

    /**
     * Ignores its argument and returns false.
     */
    fun canShare(activity: Activity?): Boolean = false

    fun shareWebPage(wvWebPage: BaseWebView, data: ParamMap, shareCallback: WebBridge2.ShareCallback?, platform: ShareUtils.SharePlatform) {
        var title = data.getString("title", "")
        // The cast requires the BaseWebView to be a tencent smtt WebView; any other implementation
        // throws ClassCastException.
        val webView = wvWebPage as WebView
        if (title.isEmpty()) {
            title = webView.title
        }
        var url = data.getString("url", "")
        if (url.isEmpty()) {
            url = webView.url
        }
        var desc = data.getString("description", "")
        if (desc.isEmpty()) {
            desc = title
        }
        var image = data.getString("image_url", "")
        var avatar = data.getString("avatar", "")
        // Image and avatar fill in for each other: image_url "a.png" with an empty avatar makes
        // both "a.png"; if both are empty, both stay empty.
        if (avatar.isEmpty() && image.isNotEmpty()) {
            avatar = image
        }
        if (image.isEmpty() && avatar.isNotEmpty()) {
            image = avatar
        }
        val action = data.getString("action")
        val showType = data.getInt("show_type", MessageCard.CardShowType.kLargeCard.value)
        val route = data.getString("route")

        // Only media_type 1 selects image sharing; a missing or any other value shares a web page.
        if (data.getInt("media_type", 0) == 1) {
            shareHandler.setMediaType(ShareHelper.MediaType2.kImage)
        } else {
            shareHandler.setMediaType(ShareHelper.MediaType2.kWebPage)
        }

        val enableShare = data.getBoolean("palfish_share_enable", true)

        val miniProgramObj: WXMiniProgramObject = MiniProgramShare.createMiniProgramObject(data)
        val miniProgramImage: String? = data.getString("miniprogram_image")
        // Fixed copies of the var fields for use inside the asynchronous load callbacks.
        val finalTitle = title
        val finalDesc = desc
        val finalUrl = url
        val finalAvatar = avatar
        val msgCard = MessageCard(title, title, image, url, title, route, desc, avatar)
        if (!TextUtils.isEmpty(action)) {
            try {
                // A malformed action JSON is only logged, and the card is shared without an
                // action.
                msgCard.action = ShareLink().parseJson(JSONObject(action))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        msgCard.setCardType(MessageCard.CardShowType.fromValue(showType))
        // Sharing waits for the avatar load; content is set even if the load failed, in which case
        // the bitmap may be null.
        AppServices.getImageService().loadImage(avatar, object: ImageService.LoadCallback {
            override fun onLoadComplete(isSuccess: Boolean, bitmap: Bitmap?, filePath: String?) {
                shareHandler.setContent(finalTitle, finalDesc, finalUrl, bitmap, finalAvatar)
                shareHandler.setChannelHandler(ShareInfo2(MessageType.kPalFishCard, msgCard.toJson().toString()))
                shareHandler.setShareCallback(shareCallback)
                // With a mini-program image, a second load runs and its bitmap becomes the
                // mini-program thumbnail before sharing; the avatar's cached path is then not set
                // as the image path.
                if (!TextUtils.isEmpty(miniProgramImage)) {
                    AppServices.getImageService().loadImage(miniProgramImage, object : ImageService.LoadCallback {
                            override fun onLoadComplete(isSuccess: Boolean, bitmap: Bitmap?, filePath: String?) {
                                shareHandler.setMiniProgram(miniProgramObj, bitmap)
                                // kAll shows the full share picker titled with the page title; any
                                // single platform is shared directly.
                                if (platform == ShareUtils.SharePlatform.kAll) {
                                    shareHandler.performShareClick(finalTitle, enableShare, null, 0)
                                } else {
                                    shareHandler.shareOnPlatform(platform)
                                }
                            }
                        })
                } else {
                    // The image path is set only when the load succeeded with a bitmap, and it
                    // comes from the image service's cache for the returned file.
                    if (isSuccess && bitmap != null) {
                        shareHandler.setImagePath(AppServices.getImageService().getCachedFilePath(filePath))
                    }
                    if (platform === ShareUtils.SharePlatform.kAll) {
                        shareHandler.performShareClick(finalTitle, enableShare, null, 0)
                    } else {
                        shareHandler.shareOnPlatform(platform)
                    }
                }
            }
        })
    }

    fun shareCardObject(data: Serializable?) {
        // Anything other than a MessageCard, or a dead activity, makes this call do nothing.
        if (data is MessageCard && !BaseActivity.isActivityDead(activity)) {
            shareCard = data
            // No bitmap yet; the thumbnail arrives only after the download that follows a channel
            // selection.
            shareHandler.setContent(data.shareTitle, data.shareDescription, data.url, null, data.shareImage, true)
            shareHandler.setChannelHandler(ShareInfo2(MessageType.kPalFishCard, data.toJson().toString()))
            shareHandler.showShareDialog(activity.getString(R.string.share), true, object : ShareDlg.OnShareItemListener {
                override fun onSelected(targetChannel: Int) {
                    val client = AppServices.getNetworkClient()
                    XCProgressHUD.show(activity)
                    val url = shareCard!!.shareImage
                    // Download the card image first, then share it as the thumbnail
                    uploadTask = DownloadRequest(url, client, bitmapPath, null, false, false) { task ->
                        XCProgressHUD.hide(activity)
                        // On failure the HUD is still hidden, but the chosen channel is not
                        // shared.
                        if (task.response.success) {
                            // Decodes from the same path the download wrote to.
                            shareHandler.setThumbnail(BitmapFactory.decodeFile(bitmapPath))
                            shareHandler.onSelected(targetChannel)
                        }
                    }
                    uploadTask?.start()
                }
            })
        }
    }

    private val bitmapPath: String
        get() {
            // One fixed file name, so each download overwrites the previous card image.
            return AppServices.getPathManager().getCacheDir() + "web_shared_bitmap.png"
        }

    fun release() {
        // Only cancels the download; shareCard and the ShareHelper are left as they are.
        uploadTask?.cancel()
    }
}
