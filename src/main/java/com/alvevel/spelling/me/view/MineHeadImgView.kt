/*
 * Draws a round avatar. The image cover is clipped to a circle inside the padding, and onDraw adds
 * a gray stroked ring around it.
 */
package com.alvevel.spelling.me.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.alvevel.spelling.R
import com.alvevel.spelling.ui.widget.base.RoundCornerImageView
import com.alvevel.spelling.util.Dimens

class MineHeadImgView(c: Context) : RoundCornerImageView(c) {

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.gray_voice_press)
        strokeWidth = Dimens.screenSize.strokeWidth().toFloat()
        style = Paint.Style.STROKE
    }

    init {
        setPaddingAll(Dimens.screenSize.paddingAll())
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The radius is half the width minus the stroke width, which keeps the ring inside the
        // view. For example, a width of 80 and a stroke of 2 give a radius of 38.
        canvas?.drawCircle(width / 2f, height / 2f, width / 2f - paint.strokeWidth, paint)
    }

    override fun drawCover(canvas: Canvas?) {
        // A corner radius of half the inner height turns the padded cover into a circle when the
        // inner area is square.
        coverDrawable.setCornerRadius((height - paddingTop - paddingBottom) / 2f)
        coverDrawable.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        coverDrawable.draw(canvas)
    }
}
