/*
 * Renders one MineEntry row: a fixed-height white row with an icon at the left, the title to the
 * icon's right, the subTitle with a right arrow pinned to the end, and a gray divider drawn under
 * the row. All layout rules are set once in init, and setData only changes text, visibility and
 * icon.
 */
package com.alvevel.spelling.me.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.alvevel.spelling.R
import com.alvevel.spelling.me.entry.MineEntry
import com.alvevel.spelling.ui.widget.base.TitleSubTitleImageView
import com.alvevel.spelling.util.Dimens

class MineEnterItemView(c: Context) : TitleSubTitleImageView<MineEntry>(c) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        title.setTextSizeDp(18)
        lp.height = Dimens.screenSize.itemHeight()
        centerVertical()
        setBackgroundColor(Color.WHITE)
        setLeftRightPadding(Dimens.screenSize.sidePadding())
        subTitleLP.addRule(RelativeLayout.ALIGN_PARENT_END)
        subTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.arrow_right), null)
        paint.color = resources.getColor(R.color.gray_voice_press)
        imgLP.width = Dimens.screenSize.imgSize()
        imgLP.height = Dimens.screenSize.imgSize()
        imgLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        titleLP.addRule(RelativeLayout.RIGHT_OF, R.id.img)
        titleLP.leftMargin = Dimens.screenSize.titleMargin()

    }

    /**
     * A null data clears the title and hides the subTitle, and the arrow hides with it. The
     * subTitle's text is not set here, and a res of 0 keeps whatever image is already shown.
     */
    override fun setData(data: MineEntry?) {
        title.text = data?.title
        if (TextUtils.isEmpty(data?.subTitle))
            subTitle.visibility = View.GONE
        else
            subTitle.visibility = View.VISIBLE
        if (data != null && data.res != 0) {
            img.setImageResource(data.res)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The divider runs from the title's left edge to the right padding along the bottom pixel
        // row, so it starts under the text rather than under the icon. For example, a height of
        // 120 draws from y=119 to y=120.
        canvas?.drawLine(title.left.toFloat(), (height-1).toFloat(), (width - paddingRight).toFloat(), height.toFloat(),
                paint)
    }
}
