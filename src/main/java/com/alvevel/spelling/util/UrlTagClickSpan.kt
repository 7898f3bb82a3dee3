/*
 * A click span that writes its URL into the clicked view's tag before calling the shared listener,
 * so one listener can tell which link was tapped.
 */
package com.alvevel.spelling.util

import android.view.View

class UrlTagClickSpan(
    private val url: String,
    private val listener: View.OnClickListener?,
    private val index: Int,
    text: String,
    color: Int
) : SpanUtils.ColoredClickableSpan(text, color) {
    override fun onClick(widget: View?) {
        super.onClick(widget)
        widget?.tag = url
        listener?.onClick(widget)
    }
}
