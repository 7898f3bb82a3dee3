/*
 * Paints a rounded-rectangle cover drawable on top of the image on every draw. By default the
 * corner radius is half the view height. Subclasses can change the cover by overriding drawCover.
 */
package com.alvevel.spelling.ui.widget.base

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.alvevel.spelling.ui.RoundRectMaskDrawable

open class RoundCornerImageView : AppCompatImageView {
    val coverDrawable = RoundRectMaskDrawable()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
    }

    fun setPaddingAll(padding: Int) {
        setPadding(padding, padding, padding, padding)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawCover(canvas)
    }

    /**
     * Radius and bounds are worked out again on each draw, so resizing needs no extra step. For
     * example, a height of 80 gives a radius of 40, so the short ends are fully round, and a
     * square view gets a circle.
     */
    open protected fun drawCover(canvas: Canvas?) {
        coverDrawable.setCornerRadius(this.height.toFloat() / 2f)
        coverDrawable.setBounds(0, 0, width, height)
        coverDrawable.draw(canvas)
    }
}
