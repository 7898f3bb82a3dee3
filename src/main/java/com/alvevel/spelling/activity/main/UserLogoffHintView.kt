/*
 * A RelativeLayout holding the logoff hint layout at wrap_content size, whose positive and
 * negative buttons get their click handlers from the caller.
 */
package com.alvevel.spelling.activity.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.alvevel.spelling.R
import com.alvevel.spelling.ui.widget.base.MTextView

class UserLogoffHintView : RelativeLayout {
    /**
     * Delegates with no attributes and style 0.
     */
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        View.inflate(context, R.layout.dlg_user_logoff_hint, this)
        // Replaces any layout params with wrap_content in both directions.
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Looks up the positive and negative buttons in the inflated layout and attaches the two given
     * handlers.
     */
    fun setButtonListeners(positiveListener: View.OnClickListener, negativeListener: View.OnClickListener) {
        findViewById<MTextView>(R.id.positive).setOnClickListener(positiveListener)
        findViewById<MTextView>(R.id.negative).setOnClickListener(negativeListener)
    }
}
