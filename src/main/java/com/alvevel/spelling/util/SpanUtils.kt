/*
 * Text helpers: a coloured, non-underlined ClickableSpan base, a converter that replaces URLSpans
 * with click spans reporting to a shared listener, and an InputFilter that limits input by GBK
 * byte length.
 */
package com.alvevel.spelling.util

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import com.obvalia.utils.CryptoUtils

object SpanUtils {

    open class ColoredClickableSpan(
        private var text: String,
        private var color: Int
    ) : ClickableSpan() {

        override fun onClick(widget: View?) {

        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    fun linkifyUrls(
        originSpannedString: SpannedString,
        listener: View.OnClickListener?,
        textColor: Int
    ): SpannableStringBuilder? {
        if (!TextUtils.isEmpty(originSpannedString)) {
            // The input's spans are copied into a mutable builder so they can be removed and
            // replaced.
            val text = SpannableStringBuilder.valueOf(originSpannedString)
            var hasUrls = false
            val spans = text.getSpans(0, text.length, URLSpan::class.java)
            if (spans != null && spans.isNotEmpty()) {
                for (span in spans) {
                    val start = text.getSpanStart(span)
                    val end = text.getSpanEnd(span)
                    val url = span.url
                    text.removeSpan(span)
                    // The new span covers the same range; textColor is passed as both index and
                    // colour, and the URL as both url and text.
                    text.setSpan(
                        UrlTagClickSpan(url, listener, textColor, url, textColor),
                        start,
                        end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    hasUrls = true
                }
            }
            if (hasUrls) {
                return text
            }
        }
        // Empty input, or text without URLSpans, gives a fresh plain copy instead of null.
        return SpannableStringBuilder(originSpannedString)
    }

    /**
     * 按GBK编码字节数限制长度的InputFilter
     *
     * @param maxByte GBK编码下允许的最大字节数
     */
    class GbkLengthFilter(private val maxByte: Int) : InputFilter {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Leaves out the range dstart..dend that is being replaced, so the replaced text is
            // not counted twice.
            val destLength = CryptoUtils.byteLength(dest.toString().removeRange(dstart, dend), "GBK")
            val sourcelen = CryptoUtils.byteLength(source.toString(), "GBK")
            // Example: maxByte 10, the rest of the destination 8 bytes, source "abc" 3 bytes, so
            // the source is cut one char at a time to "ab"; GBK uses two bytes per Chinese
            // character.
            if (destLength + sourcelen > maxByte) {
                var text = source.toString()
                while (CryptoUtils.byteLength(
                        text,
                        "GBK"
                    ) + destLength > maxByte
                ) {
                    text = text.substring(0, text.length - 1)
                }
                return text
            }
            return source
        }
    }
}
