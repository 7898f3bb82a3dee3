/*
 * Holds a divider's size: parent-wide width and the divider height from screen dimensions, fixed
 * at construction.
 */
package com.alvevel.spelling.ui.widget.Divider

import android.view.ViewGroup.MarginLayoutParams

import com.alvevel.spelling.util.Dimens

class DividerSize(){
    val  width: Int
    val  height: Int;
    init {
        width = MarginLayoutParams.MATCH_PARENT
        height = Dimens.ScreenSize.dividerHeight()
    }
}
