/*
 * Provides a text view whose setters return the view itself, so colour, size and text can be set
 * in one chained expression.
 */
package com.alvevel.spelling.ui.widget.base

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.TypedValue

class MTextView : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    fun withTextColor(color: Int): MTextView {
        // The argument is a colour resource id that is looked up in resources, not a packed colour
        // value.
        this.setTextColor(resources.getColor(color))
        return this
    }

    // size is in dp
    fun setTextSizeDp(size: Int): MTextView {
        // Scaled by screen density, so for example 14 becomes 28 pixels at density 2.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
        return this

    }

    fun withText(text: String): MTextView {
        setText(text)
        return this
    }


}
