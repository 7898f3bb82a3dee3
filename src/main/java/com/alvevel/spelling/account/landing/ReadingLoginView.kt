/*
 * Inflates layout_reading_login into this RelativeLayout from its init block; the shorter
 * constructors chain to the primary one with null attributes and style 0.
 */
package com.alvevel.spelling.account.landing

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.alvevel.spelling.R

class ReadingLoginView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : RelativeLayout(context, attrs, defStyleAttr) {
    init {
        View.inflate(context, R.layout.layout_reading_login, this)
    }
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
}
