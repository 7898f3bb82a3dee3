/*
 * Connects the pull-to-refresh grid's gestures to a single optional listener. Pulling down calls
 * onRefresh. Pulling up, or scrolling the last item into view, calls onLoadMore, so loading more
 * can start either way.
 */
package com.alvevel.spelling.ui.widget.gridview

import android.content.Context
import android.util.AttributeSet

import cn.cydevex.ui.widget.list.HeaderGridView
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshGridView

class MGridView : PullToRefreshGridView {
    constructor(context: Context) : this(context, null)
    /**
     * The callbacks read the listener only when an event fires, so a listener set after
     * construction still receives events, and no listener means nothing happens.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<HeaderGridView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<HeaderGridView>) {
                refreshLoadMoreListener?.let {
                    it.onRefresh()
                }
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<HeaderGridView>) {
                refreshLoadMoreListener?.let {
                    it.onLoadMore()
                }
            }
        })
        setOnLastItemVisibleListener {
            refreshLoadMoreListener?.let {
                it.onLoadMore()
            }
        }
    }

    /**
     * Kotlin runs this initializer before the secondary constructor body, so the value is already
     * null when the callbacks are registered.
     */
    var refreshLoadMoreListener: RefreshLoadMoreListener? = null

    interface RefreshLoadMoreListener {
        fun onRefresh()
        fun onLoadMore()
    }
}
