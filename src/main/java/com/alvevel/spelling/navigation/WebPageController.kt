/*
 * Bridges a web view to the app. `create` builds a new controller bound to one activity and web
 * view, then wires push observation, a purchase handler, a voice recorder and two JavaScript
 * handlers, and turns debugging off. Share requests from the page go to a WebShareHelper, and
 * isValidRoute intercepts app link schemes. Later calls read the activity and web view fields, so
 * release must come last: it unregisters observers, cancels a pending share download and clears
 * those references.
 */
package com.alvevel.spelling.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.greenrobot.event.EventBus
import cn.cydevex.web.WebBridge2
import cn.cydevex.webview.BaseWebView
import cn.cydevex.webview.WebViewBridge
import cn.weldalor.push.b.ObserverRegistry
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.recite.HomeActivity
import com.alvevel.spelling.settings.ShareLink
import com.alvevel.spelling.util.DeviceInfo
import com.alvevel.spelling.util.voice.VoiceRecorder
import com.obvalia.log.ParamMap
import com.obvalia.route.Router
import com.obvalia.statistics.ShareUtils
import com.obvalia.utils.EnumHolder
import com.obvalia.utils.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class WebPageController : WebBridge2.PerusalListener, WebViewBridge, ObserverRegistry.Callback2 {
    /**
     * Both are set only by create and cleared by release; the handlers and routing read them when
     * they run, so after release they see null.
     */
    private var activity: Activity? = null
    private var webView: BaseWebView? = null

    private var shareHelper: WebShareHelper? = null
    private var pageListener: PayHandler? = null

    /**
     * Ignores this instance's own fields and returns a new controller from create, so the instance
     * acting as factory stays unconfigured.
     */
    override fun createBridge(activity: Activity, webView: BaseWebView): WebViewBridge {
        return create(activity, webView)
    }

    override fun getCurrentUrl(): String {
        // Reads the string stored under app_js_whitelist in the online config, with the built-in
        // value as the default.
        return AppServices.getOnlineConfig().getString("app_js_whitelist", ".app.example,app.example")
    }

    /**
     * Fields must be assigned before the setup calls, because setupPageListener, setupVoice,
     * disableDebug and registerJsHandlers act only through webView, and some of them also use
     * activity.
     */
    fun create(activity: Activity, baseWebView: BaseWebView): WebPageController {
        val controller = WebPageController()
        controller.webView = baseWebView
        controller.webView?.setUpLoadDeviceInfoImp(DeviceInfo.getInstance(activity.applicationContext))
        controller.activity = activity
        controller.shareHelper = WebShareHelper(activity)
        controller.registerPush()
        controller.setupPageListener()
        controller.setupVoice()
        controller.disableDebug()
        controller.registerJsHandlers()
        return controller
    }

    fun registerPush() {
        ObserverRegistry.register(this, this)
    }

    fun setupPageListener() {
        webView?.let {
            pageListener = PayHandler(activity)
            // pageListener was assigned on the line above, so the assertion holds here.
            it.registerBuyHandler(pageListener!!)
        }
    }

    fun setupVoice() {
        webView?.setAudioRecorder(VoiceRecorder(activity))
    }

    fun disableDebug() {
        webView?.setEnableDebug(false)
    }

    fun registerJsHandlers() {
        webView?.apply {
            registerHandler("spelling", "refreshHome", RefreshHandler)
            registerHandler("account", "logout", object : WebBridge2.BridgeHandler {
                // Answers the page with success before logging out, then opens the landing route
                // and finishes the activity; once released, activity is null and finish is
                // skipped.
                override fun handle(param: ParamMap, callback: WebBridge2.ResultCallback): Boolean {
                    callback.onSuccess(null)
                    Logger.info(param.toString())
                    AppServices.getAccountManager().logout()
                    Router.getInstance().open(activity, "/account/landing")
                    activity?.finish()
                    return true
                }
            })
        }
    }

    /**
     * This object holds no state, so one instance serves every controller. It posts a kRefresh
     * EnumHolder through EventBus.getDefault().
     */
    object RefreshHandler : WebBridge2.BridgeHandler {
        override fun handle(param: ParamMap, callback: WebBridge2.ResultCallback): Boolean {
            EventBus.getDefault().post(EnumHolder(HomeActivity.EventType.kRefresh))
            return true
        }
    }

    /**
     * canShare returns false for any argument, so this evaluates to false whenever activity and
     * shareHelper are both set.
     */
    override fun isLoaded(): Boolean = activity != null && shareHelper != null && shareHelper!!.canShare(activity)

    override fun registerJsApi(param: ParamMap, onShareReturnListener: WebBridge2.ShareCallback, type: ShareUtils.SharePlatform) {
        // Requires webView to still be set, so it must run before release; without a helper the
        // request is dropped and the callback is not invoked here.
        shareHelper?.shareWebPage(webView!!, param, onShareReturnListener, type)
    }

    /**
     * When the helper is gone this yields Unit, so the expression-bodied override keeps its Unit
     * type.
     */
    override fun setData(shareObj: Serializable) = shareHelper?.shareCardObject(shareObj) ?: Unit

    override fun reload() {}

    override fun onBackPressed() {}

    override fun onReport(context: String, timeGap: Long, time: Int) {}

    override fun isValidRoute(url: String): Boolean {
        // Once the activity is dead, no URL is intercepted, not even the app schemes below.
        if (BaseActivity.isActivityDead(activity)) {
            return false
        }

        // The link carries a url-encoded JSON action after "json="
        if (url.startsWith("example-link://?json=")) {
            try {
                val linkHelper = ShareLink()
                val jsonStr = url.substring(url.indexOf("json=") + 5)
                jsonStr.apply {
                    val decode = URLDecoder.decode(jsonStr, "utf-8")
                    linkHelper.parseJson(JSONObject(decode))?.let { ShareLink.handleUri(activity, it) }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            // Returns true even when decoding or parsing failed, so the link counts as handled
            // whichever way parsing ends.
            return true
        }

        if (url.startsWith("exampleapp://app.example/applinks?") || url.startsWith("example-read://app.example/applinks?")) {
            // The two applinks schemes are handed to the system as a VIEW intent in a new task,
            // whereas the spelling scheme below is handled in-app by ShareLink.
            val intent = Intent()
            intent.data = Uri.parse(url)
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            activity?.startActivity(intent)
            return true
        }

        if (url.startsWith("example-spelling://app.example/applinks?")) {
            ShareLink.handleUri(activity, Uri.parse(url))
            return true
        }

        // Any other URL is left unhandled.
        return false
    }

    override fun release() {
        // Unregisters first, while the references still exist; the helper's release then cancels
        // any pending card-image download.
        ObserverRegistry.unregister(this)
        pageListener?.unregister()

        activity = null
        webView = null
        shareHelper?.release()
        shareHelper = null
    }
}
