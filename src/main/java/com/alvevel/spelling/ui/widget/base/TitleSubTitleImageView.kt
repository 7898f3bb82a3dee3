/*
 * Builds a RelativeLayout row with an image, a title and a subtitle, and exposes each child with
 * its layout params so callers or subclasses can position and fill them. The constructor adds the
 * children and gives them ids. The centering helpers then add rules to the same params objects
 * used when adding. The data and click hooks are empty here, so subclasses give them behaviour.
 */
package com.alvevel.spelling.ui.widget.base

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout

import com.alvevel.spelling.R
import com.alvevel.spelling.ui.widget.recyclerview.ClickBindable
import com.alvevel.spelling.ui.widget.recyclerview.IBindDataView
import com.alvevel.spelling.ui.widget.recyclerview.OnItemClickListener

open class TitleSubTitleImageView<T> : RelativeLayout, ClickBindable<Any>, IBindDataView<T> {
    var lp = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)
    lateinit var title: MTextView
    lateinit var titleLP: LayoutParams


    lateinit var subTitle: MTextView
    lateinit var subTitleLP: LayoutParams


    lateinit var img: ImageView
    lateinit var imgLP: LayoutParams

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Every constructor ends here, so the lateinit children always exist once construction
     * finishes.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        title = MTextView(context)
        titleLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        subTitle = MTextView(context)
        subTitleLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)


        img = ImageView(context)
        imgLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        layoutParams = lp

        // These ids let RelativeLayout rules position one child against another. Children added
        // later draw on top, so the image sits beneath both texts.
        img.id = R.id.img
        addView(img, imgLP)

        title.id = R.id.title
        addView(title, titleLP)

        subTitle.id = R.id.subTitle
        addView(subTitle, subTitleLP)
    }

    /**
     * Returns a detached wrap-content text view, and the caller must add it to a parent.
     */
    fun createTextView(): MTextView {
        val v = MTextView(context)
        v.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        return v
    }

    override fun setData(data: T?) {

    }

    override fun setClickListener(listener: OnItemClickListener<Any>) {

    }

    fun setLeftRightPadding(padding: Int) {
        setPadding(padding, paddingTop, padding, paddingBottom)
    }

    /**
     * Sets the same value for top and bottom and keeps the current left and right padding.
     */
    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }

    /**
     * Each call adds a rule to the shared params of all three children, so the rule takes effect
     * at the next layout pass. Without rules, RelativeLayout puts all three at the top-left.
     */
    fun centerVertical() {
        titleLP.addRule(CENTER_VERTICAL)
        subTitleLP.addRule(CENTER_VERTICAL)
        imgLP.addRule(CENTER_VERTICAL)
    }


    fun centerHorizontal() {
        titleLP.addRule(CENTER_HORIZONTAL)
        subTitleLP.addRule(CENTER_HORIZONTAL)
        imgLP.addRule(CENTER_HORIZONTAL)
    }

}
