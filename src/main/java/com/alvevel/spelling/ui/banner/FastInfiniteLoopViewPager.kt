/*
 * Swaps the pager's internal scroller through reflection for one that ignores the requested
 * duration, so every page change animates over a fixed 500 ms with deceleration.
 */
package com.alvevel.spelling.ui.banner

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import cn.cydevex.ui.widget.InfiniteLoopViewPager

import java.lang.reflect.Field

class FastInfiniteLoopViewPager : InfiniteLoopViewPager {
    val mScrollDurationMills = 500

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // If the field cannot be found or set, the stack trace is printed and the default scroller
        // stays in use.
        try {
            val field: Field =
                ViewPager::class.java.getDeclaredField("mScroller")
            field.setAccessible(true)
            val interpolator = FixedDurationScroller(getContext())
            field.set(this, interpolator)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Declared inner so it can read mScrollDurationMills from the enclosing pager.
     */
    inner class FixedDurationScroller(context: Context?) :
        Scroller(context, DecelerateInterpolator()) {
        override fun startScroll (startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The passed duration is discarded.
            super.startScroll(startX, startY, dx, dy, mScrollDurationMills)
        }
    }
}
