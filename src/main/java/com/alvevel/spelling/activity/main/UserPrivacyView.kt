/*
 * Dialog content for the privacy prompt. It inflates its layout, recolors links in the first
 * content text and makes URL spans open a web view page. Button wiring works the same way as in
 * the other dialog views.
 */
package com.alvevel.spelling.activity.main

import android.content.Context
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import cn.cydevex.webview.WebViewActivity
import com.alvevel.spelling.R
import com.alvevel.spelling.ui.widget.base.MTextView
import com.alvevel.spelling.util.SpanUtils
import android.widget.TextView

class UserPrivacyView : RelativeLayout {

    /**
     * The getter looks the view up again on every access rather than caching it.
     */
    private val content1: TextView get() = findViewById(R.id.content1)

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.dlg_user_pricacy, this)
        content1.setLinkTextColor(resources.getColor(R.color.blue_new))
        // Only styled (spanned) text is rewritten; plain string text keeps its links inert. The
        // click listener opens the URL stored in the clicked view's tag, which it casts to String.
        if (content1.text is SpannedString) {
            content1.text = SpanUtils.linkifyUrls(content1.text as SpannedString, View.OnClickListener {view->
                WebViewActivity.openUrl(context, view.tag as String)
            }, resources.getColor(R.color.c_ffaf00))
        }
        // Without LinkMovementMethod, taps on the clickable spans are not delivered.
        content1.movementMethod = LinkMovementMethod.getInstance()
        // Turns off underlining in the paint for the whole text view, links included.
        content1.paint.isUnderlineText = false
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setButtonListeners(positive: OnClickListener, negative: OnClickListener) {
        findViewById<MTextView>(R.id.positive).setOnClickListener(positive)
        findViewById<MTextView>(R.id.negative).setOnClickListener(negative)
    }

}
