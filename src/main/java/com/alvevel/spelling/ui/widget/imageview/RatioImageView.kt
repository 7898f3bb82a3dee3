/*
 * Lets a pluggable controller decide how this ImageView is measured, and measures like a plain
 * ImageView when no controller is set. onMeasure splits each incoming spec into size and mode,
 * hands the four values to MeasureController.measure, and passes the returned MeasuredSize on to
 * ImageView's own measuring, so a swapped controller takes effect on the next measure pass.
 */
package com.alvevel.spelling.ui.widget.imageview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class RatioImageView : ImageView {

    /**
     * Null means default measuring; nothing in this class requests a new layout when it changes.
     */
    var measureController: MeasureController? = null

    constructor(context: Context) : this(context, null, 0, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureController?.let {
            val wSize = View.MeasureSpec.getSize(widthMeasureSpec)
            val wMode = View.MeasureSpec.getMode(widthMeasureSpec)
            val hSize = View.MeasureSpec.getSize(heightMeasureSpec)
            val hMode = View.MeasureSpec.getMode(heightMeasureSpec)
            val result = it.measure(wSize, wMode, hSize, hMode)
            // result.width and result.height reach super.onMeasure as measure specs, so the
            // controller should pack them with View.MeasureSpec.makeMeasureSpec; a bare pixel
            // count carries no mode bits and reads as UNSPECIFIED.
            super.onMeasure(result.width, result.height)
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    interface MeasureController {
        fun measure(widthSize: Int, widthMode: Int, heightSize: Int, heightMode: Int): MeasuredSize
    }
}
