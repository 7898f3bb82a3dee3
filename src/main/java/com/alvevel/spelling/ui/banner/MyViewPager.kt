/*
 * A pager whose swiping can be switched off: while pagingEnabled is false it neither intercepts
 * nor consumes touches, so they reach child or parent views instead of turning pages.
 */
package com.alvevel.spelling.ui.banner

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.MotionEvent

class MyViewPager : ViewPager {
    var pagingEnabled: Boolean = true

    constructor(context: Context) : super(context)
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (pagingEnabled) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (pagingEnabled) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }
}
