/*
 * Auto-advances pages with a Runnable that reposts itself on the view's message queue. setAutoPlay
 * always cancels the pending post before it schedules again. Attach restarts the timer and detach
 * cancels it, so no page turns run while the view is off-window.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A pager that, with auto play on, turns to the next page every few seconds and after the last
 * page starts again at the first.
 */
public class InfiniteLoopViewPager extends ViewPager {

    private static final long AUTO_PLAY_INTERVAL_MS = 3000;

    private boolean autoPlay;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                // Past the last page, the pager returns to 0 with no animation. For example, with
                // 4 pages at page 3, next is 4, so it goes to page 0 directly.
                setCurrentItem(next < count ? next : 0, next < count);
            }
            // This reposts even with fewer than two pages, so turning resumes once the adapter
            // gains pages.
            postDelayed(this, AUTO_PLAY_INTERVAL_MS);
        }
    };

    public InfiniteLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Removing first keeps repeated calls from running two timers at once.
        removeCallbacks(nextPage);
        if (autoPlay && isAttachedToWindow()) {
            postDelayed(nextPage, AUTO_PLAY_INTERVAL_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAutoPlay(autoPlay);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
