/*
 * A white vertical panel that inflates the view_err layout into itself. Its children are centred
 * horizontally, and the same default padding is applied on all four sides. Every constructor
 * passes its arguments to LinearLayout and then repeats the same setup, so a change to one must be
 * copied into the others. WaitingDialog shows it as its error content, and
 * RelativeLayoutWithErrView lays it over its own children.
 */
package com.alvevel.spelling.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import com.alvevel.spelling.R
import com.alvevel.spelling.util.Dimens

class ErrView : LinearLayout {
    constructor(context: Context) : super(context) {
        // Padding is set before inflation, and the same default value is used on every side.
        setPadding(
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding(),
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding()
        )
        setBackgroundColor(Color.WHITE)
        // Passing this as the root attaches the layout's views directly as children of this
        // LinearLayout, which then stacks them vertically.
        inflate(getContext(), R.layout.view_err, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setPadding(
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding(),
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding()
        )
        setBackgroundColor(Color.WHITE)
        inflate(getContext(), R.layout.view_err, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setPadding(
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding(),
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding()
        )
        setBackgroundColor(Color.WHITE)
        inflate(getContext(), R.layout.view_err, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * This is the only constructor that needs a non-null AttributeSet, and the four-argument
     * LinearLayout constructor it calls exists only from API 21.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        setPadding(
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding(),
            Dimens.ScreenSize.defaultPadding(), Dimens.ScreenSize.defaultPadding()
        )
        setBackgroundColor(Color.WHITE)
        inflate(getContext(), R.layout.view_err, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
}
