/*
 * Draws an opaque white fill over everything outside a rounded rectangle that matches the
 * drawable's bounds, so whatever lies beneath shows through only inside the rounded shape.
 * setBounds rebuilds the path from the stored corner radius, and draw only fills that path. The
 * intrinsic size reports the last bounds set.
 */
package com.alvevel.spelling.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.alvevel.spelling.util.Dimens

class RoundRectMaskDrawable : Drawable() {

    private val paint = Paint()
    private val bounds: RectF
    private var path = Path()
    private var cornerRadius = Dimens.ScreenSize.defaultCornerRadius()

    init {
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        bounds = RectF()
        // Inverse even-odd fill paints the area outside the rounded rectangle rather than inside
        // it.
        path.fillType = Path.FillType.INVERSE_EVEN_ODD
    }

    override fun draw(canvas: Canvas?) {
        canvas?.drawPath(path, paint)
    }

    /**
     * The radius is only stored; the path picks it up on the next setBounds call.
     */
    fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        bounds.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        // Reset keeps exactly one outline in the path; a leftover second shape would flip the
        // even-odd fill where the two overlap.
        path.reset()
        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getIntrinsicHeight(): Int {
        return bounds.height().toInt()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        return bounds.width().toInt()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }
}
