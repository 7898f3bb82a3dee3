/*
 * Draws a translucent overlay over the image. The overlay uses a gradient drawable given the same
 * colour for start and end. Each size change stretches the overlay to cover the whole view, and
 * each draw paints it after the image unless drawCover is off.
 */
package com.alvevel.spelling.ui.widget.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.alvevel.spelling.R

class MaskedImageView : AppCompatImageView {
    /**
     * Each constructor sets the colours, so every instance starts with the same overlay.
     */
    private var mask: GradientColorDrawable = GradientColorDrawable(GradientDrawable.Orientation.BL_TR)
    private val bounds = Rect()
    var drawCover = true

    constructor(context: Context) : super(context) {
        mask.setStartEndColors(resources.getColor(R.color.c_63000000), resources.getColor(R.color.c_63000000))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mask.setStartEndColors(resources.getColor(R.color.c_63000000), resources.getColor(R.color.c_63000000))
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mask.setStartEndColors(resources.getColor(R.color.c_63000000), resources.getColor(R.color.c_63000000))
    }


    /**
     * A single Rect is reused here, so a resize does not allocate one, and the overlay always
     * spans from 0,0 to the current width and height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.left = 0
        bounds.top = 0
        bounds.right = width
        bounds.bottom = height

        mask?.let {
            it.bounds = bounds
        }
    }

    /**
     * The overlay is painted after super.onDraw, so it sits on top of the image.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawCover) {
            mask?.draw(canvas)
        }
    }

    fun setCorner(radius: Float) {
        mask.cornerRadius = radius
    }
}
