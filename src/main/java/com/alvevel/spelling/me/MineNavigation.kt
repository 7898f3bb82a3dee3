/*
 * Opens the link a UrlProvider model carries. Links starting with "http" go straight to
 * WebViewActivity. Any other non-empty string is first offered to Router, and if Router does not
 * open it, the string is passed through ServerApi.buildAppUrl and shown in the web view.
 */
package com.alvevel.spelling.me

import android.app.Activity
import android.text.TextUtils
import cn.cydevex.webview.WebViewActivity
import com.alvevel.spelling.api.ServerApi
import com.alvevel.spelling.ui.link.UrlProvider
import com.obvalia.route.Router

class MineNavigation {
    companion object {
        fun open(activity: Activity, model: Any?) {
            (model as? UrlProvider)?.getUrl()?.apply {
                if (!TextUtils.isEmpty(this)) {
                    if (startsWith("http")) {
                        WebViewActivity.openUrl(activity, this)
                    } else {
                        if (!Router.getInstance().open(activity, this)) {
                            WebViewActivity.openUrl(activity, ServerApi.buildAppUrl(this))
                        }
                    }
                }
            }
        }
    }
}
