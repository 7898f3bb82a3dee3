/*
 * Placeholder row view that accepts data and a click listener and ignores both, so the adapter can
 * bind it like any other item view.
 */
package com.alvevel.spelling.ui.widget.recyclerview

import android.content.Context
import android.support.annotation.Nullable
import android.util.AttributeSet
import android.view.View

/**
 * RecyclerView的占位view
 *
 */
class NoneView : View, ClickBindable<Any>, IBindDataView<Any> {
    /**
     * Ignores the listener, though MultiTypeAdapter still sets a row click handler on the view
     * directly.
     */
    override fun setClickListener(listener: OnItemClickListener<Any>) {
    }

    override fun setData(data: Any?) {
    }

    /**
     * MultiTypeAdapter builds it through this Context-only constructor.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, @Nullable attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, @Nullable attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
