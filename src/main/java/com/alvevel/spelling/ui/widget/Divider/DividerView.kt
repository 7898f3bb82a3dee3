/*
 * Provides a blank list row that acts as a divider, sized from a DividerSize through its own
 * layout params.
 */
package com.alvevel.spelling.ui.widget.Divider

import android.content.Context
import android.widget.RelativeLayout

import com.alvevel.spelling.ui.widget.recyclerview.ClickBindable
import com.alvevel.spelling.ui.widget.recyclerview.IBindDataView
import com.alvevel.spelling.ui.widget.recyclerview.OnItemClickListener

class DividerView(context: Context) : RelativeLayout(context), ClickBindable<Any>, IBindDataView<DividerSize> {
    /**
     * This same object is assigned as the view's layout params, so later edits to it change the
     * view's layout params.
     */
    var lp = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)

    init {
        layoutParams = lp
    }

    override fun setClickListener(listener: OnItemClickListener<Any>) {

    }

    /**
     * A null size leaves the current width and height unchanged.
     */
    override fun setData(data: DividerSize?) {
        data?.let {
            lp.width = it.width
            lp.height = it.height
        }
    }

    /**
     * Only left and right padding change, and the current top and bottom are kept.
     */
    fun setLeftRightPadding(padding: Int) {
        setPadding(padding, paddingTop, padding, paddingBottom)
    }
}
