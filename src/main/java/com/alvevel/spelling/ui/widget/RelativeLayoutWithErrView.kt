/*
 * A RelativeLayout that always contains an ErrView with the id pf_error_layout, centred within it
 * and added in the constructor. The error view is raised above any XML children once inflation
 * finishes. The click and data binding interfaces are no-ops.
 */
package com.alvevel.spelling.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.alvevel.spelling.R
import com.alvevel.spelling.ui.widget.recyclerview.ClickBindable
import com.alvevel.spelling.ui.widget.recyclerview.IBindDataView
import com.alvevel.spelling.ui.widget.recyclerview.OnItemClickListener

/**
 * 带网络错误视图的视图
 * */


class RelativeLayoutWithErrView<T> : RelativeLayout, ClickBindable<Any>, IBindDataView<T> {

    /**
     * Sizes the error view to its content; the CENTER_IN_PARENT rule is added in the constructor.
     */
    var errLP: LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    var errView: ErrView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        errView = ErrView(context)
        errLP.addRule(CENTER_IN_PARENT)
        errView.id = R.id.pf_error_layout
        addView(errView, errLP)
    }

    /**
     * XML children are added after the constructor and would draw over the error view; bringing it
     * to the front puts it back on top.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        errView.bringToFront()
    }

    override fun setClickListener(listener: OnItemClickListener<Any>) {
        //不设置点击监听
    }

    override fun setData(data: T?) {
        //不设置数据
    }
}
