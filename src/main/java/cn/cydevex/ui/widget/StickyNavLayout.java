/*
 * Vertical layout of a header view, an indicator and a ViewPager that scrolls itself by up to the
 * header's height, so the header slides off and the indicator stays pinned at the top while the
 * current page's inner list keeps scrolling. Touch handling is split three ways:
 * onInterceptTouchEvent takes a drag away from the inner view when the header should move,
 * onTouchEvent scrolls the layout and flings it through an OverScroller, and dispatchTouchEvent
 * hands a gesture back to this layout by injecting synthetic CANCEL and DOWN events. Each touch
 * path looks up the current page's inner view through getCurrentScrollView and tests whether that
 * view is at its top, with separate checks for ScrollView, ListView, RecyclerView, grid and
 * ScrollTopChecker views. scrollTo clamps every scroll to the header range and updates
 * isTopHidden, which the touch paths read.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.OverScroller;
import android.widget.ScrollView;

import cn.cydevex.res.AppResources;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshGridView;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshListView;

/**
 * Sticky Navlayout
 *
 * 顶部视图滑出后指示器吸顶的布局
 */
public class StickyNavLayout extends LinearLayout {

    // top view
    private View topView;
    // indicator view
    private View indicatorView;
    // viewPager
    private ViewPager viewPager;

    /**
     * Maximum scroll offset: the header's measured height, or 0 when the header is not VISIBLE;
     * set in onSizeChanged and used as the upper clamp in scrollTo and fling.
     */
    private int topHeight;

    // 是否吸顶了
    private boolean isTopHidden = false;

    // 事件是否分发给ViewGroup
    private boolean dispatchedToChild = false;

    /**
     * Y of the last handled event in this view's coordinates; it is reset on each DOWN and after
     * each intercepted or handled MOVE, so dy is measured per step, not from the start of the
     * gesture.
     */
    private float lastY;

    // 当前的scrollview
    private ViewGroup currentScrollView;

    // 滑动相关
    private OverScroller scroller;
    /**
     * Created lazily by ensureVelocityTracker and recycled on UP or CANCEL, so it is null between
     * gestures.
     */
    private VelocityTracker velocityTracker;
    /**
     * Minimum absolute dy in pixels before a move counts as a drag, used by both intercept and
     * touch handling.
     */
    private int touchSlop;
    /**
     * Fling speed bounds in pixels per second: the measured velocity is capped at the maximum, and
     * a release slower than the minimum does not fling.
     */
    private int maxFlingVelocity;
    private int minFlingVelocity;

    /**
     * Set once a move passes touchSlop in either onInterceptTouchEvent or onTouchEvent; cleared on
     * UP and CANCEL.
     */
    private boolean isDragging;

    private TopVisibilityListener topVisibilityListener;

    private ScrollChangeListener scrollChangeListener;

    /**
     * Receives true while any part of the header shows and false once it is fully scrolled off; it
     * is called on every scrollTo, even when the offset did not change.
     */
    public interface TopVisibilityListener {
        void onTopVisibilityChanged(boolean visibility);
    }

    /**
     * Implemented by a custom inner view so this layout can ask whether it is scrolled to its top
     * when it is none of the built-in list types.
     */
    public interface ScrollTopChecker {
        boolean isAtTop();
    }

    /**
     * Gets every scroll change of this layout itself, with the same arguments as onScrollChanged.
     */
    public interface ScrollChangeListener {
        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }

    /**
     * Forces vertical orientation so header, indicator and pager stack top to bottom; the slop and
     * fling limits come from the device's ViewConfiguration.
     */
    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onFinishInflate() {
        // Children are located by fixed ids; the pager id must belong to a ViewPager or inflation
        // fails with a RuntimeException.
        super.onFinishInflate();
        topView = findViewById(AppResources.IdRes.id_stickynavlayout_topview);
        indicatorView = findViewById(AppResources.IdRes.id_stickynavlayout_indicator);
        View vp = findViewById(AppResources.IdRes.id_stickynavlayout_viewpager);
        if (vp instanceof ViewPager) {
            viewPager = (ViewPager) vp;
        } else {
            throw new RuntimeException("id_stickynavlayout_viewpager show used by ViewPager !");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A hidden header gives a scroll range of 0, so the layout does not scroll at all.
        if(topView.getVisibility() != View.VISIBLE) {
            topHeight = 0;
        } else {
            topHeight = topView.getMeasuredHeight();
        }
        // Sizing the pager to the layout height minus the indicator lets indicator and pager
        // exactly fill the layout once the header is scrolled off; for example a 1000px layout,
        // 100px indicator and 300px header give a 900px pager and a scroll range of 0 to 300.
        viewPager.getLayoutParams().height = getMeasuredHeight() - indicatorView.getMeasuredHeight();
        viewPager.requestLayout();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hands a downward pull from the inner view back to this layout: when the header is
        // hidden, the inner view is at its top and the finger moves down, the current event is
        // cancelled for the children and a copy is re-dispatched as DOWN, restarting the gesture
        // so onInterceptTouchEvent can take it on later moves and pull the header back.
        // dispatchedToChild stops this from repeating within one gesture until onTouchEvent clears
        // it; the same steps are repeated for each inner view type.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Recorded here as well as in onInterceptTouchEvent so dy is valid even when this
                // layout never intercepts.
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                getCurrentScrollView();// 这里是当前的ListView或ScrollView
                // For a ScrollView, being at the top means its scrollY is 0.
                if (currentScrollView instanceof ScrollView) {
                    if (((ScrollView) currentScrollView).getScrollY() == 0 && isTopHidden && dy > 0 && !dispatchedToChild) {
                        dispatchedToChild = true;
                        // The event is changed to CANCEL and dispatched first so the children end
                        // their current gesture; the copy is taken after that change, so it stays
                        // a CANCEL until set to DOWN. The recursive CANCEL call matches no case in
                        // this switch and goes straight to the default dispatch.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        MotionEvent ev = MotionEvent.obtain(event);
                        dispatchTouchEvent(event);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        // The synthetic DOWN passes through this method again, resetting lastY to
                        // its Y, and its result is returned for the original MOVE.
                        boolean handled = dispatchTouchEvent(ev);
                        // Only the copy is recycled; the incoming event belongs to the caller.
                        ev.recycle();
                        return handled;
                    }
                } else if (currentScrollView instanceof ListView || currentScrollView instanceof
                        PullToRefreshListView) {
                    ListView currentListView;
                    if (currentScrollView instanceof ListView) {
                        currentListView = (ListView) currentScrollView;
                    } else {
                        // A PullToRefreshListView is checked through the ListView it wraps.
                        currentListView = (ListView) ((PullToRefreshListView)currentScrollView)
                            .getRefreshableView();
                    }
                    View c0 = currentListView.getChildAt(0);
                    // For lists, being at the top means the first attached child starts at y 0; a
                    // list with no children never triggers the handoff.
                    if (!dispatchedToChild && c0 !=null && c0.getTop() == 0 && isTopHidden && dy > 0) {
                        dispatchedToChild = true;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        MotionEvent ev = MotionEvent.obtain(event);
                        dispatchTouchEvent(event);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        boolean handled = dispatchTouchEvent(ev);
                        ev.recycle();
                        return handled;
                    }
                } else if (currentScrollView instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) currentScrollView;
                    // canScrollVertically with -1 being false means the RecyclerView cannot scroll
                    // further up, that is, it is at its top.
                    if (!dispatchedToChild && !ViewCompat.canScrollVertically(recyclerView, -1)
                            && isTopHidden && dy > 0) {
                        dispatchedToChild = true;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        MotionEvent ev = MotionEvent.obtain(event);
                        dispatchTouchEvent(event);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        boolean handled = dispatchTouchEvent(ev);
                        ev.recycle();
                        return handled;
                    }
                } else if (currentScrollView instanceof PullToRefreshGridView) {
                    HeaderGridView headerGridView = (HeaderGridView)(
                            (PullToRefreshGridView) currentScrollView).getRefreshableView();
                    // The grid is unwrapped from PullToRefreshGridView and must be a
                    // HeaderGridView for the cast to succeed.
                    View c0 = headerGridView.getChildAt(0);
                    if (!dispatchedToChild && c0 != null && c0.getTop() == 0 && isTopHidden && dy > 0) {
                        dispatchedToChild = true;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        MotionEvent ev = MotionEvent.obtain(event);
                        dispatchTouchEvent(event);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        boolean handled = dispatchTouchEvent(ev);
                        ev.recycle();
                        return handled;
                    }
                } else if (currentScrollView instanceof ScrollTopChecker) {
                    // Any other inner view type takes part only if it implements ScrollTopChecker;
                    // otherwise no handoff happens.
                    if (!dispatchedToChild && ((ScrollTopChecker) currentScrollView).isAtTop() 
                            && isTopHidden && dy > 0) {
                        dispatchedToChild = true;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        MotionEvent ev = MotionEvent.obtain(event);
                        dispatchTouchEvent(event);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        boolean handled = dispatchTouchEvent(ev);
                        ev.recycle();
                        return handled;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes a drag from the inner view when the layout itself should scroll: after a move
        // beyond touchSlop, an upward drag while the header still shows collapses it, and a
        // downward drag with the inner view at its top expands it. On interception the move goes
        // into the velocity tracker and lastY advances, so onTouchEvent continues from that point.
        int action = event.getAction();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - lastY;
                getCurrentScrollView();// 这里是当前的ListView或ScrollView
                // Moves within the slop are never intercepted, leaving taps and small jitters to
                // the children.
                if (Math.abs(dy) > touchSlop) {
                    isDragging = true;
                    if (currentScrollView instanceof ScrollView) {
                        // 处理上滑隐藏头部
                        // 处理下滑显示头部
                        if ((!isTopHidden && dy < 0) || (((ScrollView) currentScrollView).getScrollY() == 0
                                && isTopHidden && dy > 0)) {
                            ensureVelocityTracker();
                            velocityTracker.addMovement(event);
                            lastY = y;
                            return true;
                        }
                    } else if (currentScrollView instanceof ListView 
                            || currentScrollView instanceof PullToRefreshListView) {
                        ListView currentListView;
                        if (currentScrollView instanceof ListView) {
                            currentListView = (ListView) currentScrollView;
                        } else {
                            currentListView = (ListView) ((PullToRefreshListView)currentScrollView)
                                    .getRefreshableView();
                        }
                        View c0 = currentListView.getChildAt(0);

                        // 处理上滑隐藏头部
                        // 处理下滑显示头部
                        // 还要处理头部完全显示出来时listView的滑动 直接下滑显示listView的数据
                        if ((dy < 0 && !isTopHidden) 
                                || ((dy > 0 && currentListView.getFirstVisiblePosition() == 0 && c0 != null
                                && c0.getTop() == currentListView.getPaddingTop() && getScrollY() != 0))
                                   || currentListView.getChildCount() == 0) {
                            ensureVelocityTracker();
                            velocityTracker.addMovement(event);
                            lastY = y;
                            return true;
                        }
                    } else if (currentScrollView instanceof RecyclerView) {
                        RecyclerView recyclerView = (RecyclerView) currentScrollView;
                        if ((dy < 0 && !isTopHidden)
                                || (dy > 0 && !ViewCompat.canScrollVertically(recyclerView, -1)
                                && getScrollY() != 0)) {
                            ensureVelocityTracker();
                            velocityTracker.addMovement(event);
                            lastY = y;
                            return true;
                        }
                    } else if (currentScrollView instanceof PullToRefreshGridView) {
                        HeaderGridView gridView = (HeaderGridView)(
                                (PullToRefreshGridView) currentScrollView).getRefreshableView();
                        View c0 = gridView.getChildAt(0);

                        // 处理上滑隐藏头部
                        // 处理下滑显示头部
                        // 还要处理头部完全显示出来时gridView的滑动 直接下滑显示gridView的数据
                        if ((dy < 0 && !isTopHidden) 
                                || ((dy > 0 && gridView.getFirstVisiblePosition() == 0 && c0 != null
                                && c0.getTop() == gridView.getPaddingTop() && getScrollY() != 0))
                                   || gridView.getChildCount() == 0) {
                            ensureVelocityTracker();
                            velocityTracker.addMovement(event);
                            lastY = y;
                            return true;
                        }
                    } else if (currentScrollView instanceof ScrollTopChecker) {
                        ScrollTopChecker scrollTopChecker = (ScrollTopChecker) currentScrollView;
                        if ((dy < 0 && !isTopHidden)
                                || (dy > 0 && scrollTopChecker.isAtTop() && getScrollY() != 0)) {
                            ensureVelocityTracker();
                            velocityTracker.addMovement(event);
                            lastY = y;
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that ends without interception clears the drag state and frees the
                // tracker.
                isDragging = false;
                releaseVelocityTracker();
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * The adapter is asked for the Fragment of the current item, and the inner scroll view id is
     * looked up in that Fragment's view. For an adapter of neither type FragmentPagerAdapter nor
     * FragmentStatePagerAdapter, currentScrollView
     * keeps its previous value, which may be null.
     */
    private void getCurrentScrollView() {
        int currentItem = viewPager.getCurrentItem();
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof FragmentPagerAdapter) {
            Fragment f =
                    (Fragment) ((FragmentPagerAdapter) adapter).instantiateItem(viewPager,
                            currentItem);
            // The fragment's view must already exist, because findViewById is called on it
            // directly, and the inner view found must be a ViewGroup for the cast.
            currentScrollView = (ViewGroup) (f.getView().findViewById(
                    AppResources.IdRes.id_stickynavlayout_innerscrollview));
        } else if (adapter instanceof FragmentStatePagerAdapter) {
            Fragment f =
                    (Fragment) ((FragmentStatePagerAdapter) adapter).instantiateItem(viewPager, currentItem);
            currentScrollView = (ViewGroup) (f.getView().findViewById(
                    AppResources.IdRes.id_stickynavlayout_innerscrollview));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Handles the drags this layout owns: intercepted ones, or ones that no child consumed.
        boolean isConsume = true;

        ensureVelocityTracker();
        // Every event, DOWN included, is added so the fling velocity covers the whole drag.
        velocityTracker.addMovement(event);

        int action = event.getAction();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN stops a running fling so the finger catches the content, and returning
                // true without calling super keeps the rest of the gesture coming here.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastY = y;
                return isConsume;
            case MotionEvent.ACTION_MOVE:
                float dy = y - lastY;
                Log.e("TAG", "dy = " + dy + " , y = " + y + " , mLastY = " + lastY);

                if (!isDragging && Math.abs(dy) > touchSlop) {
                    isDragging = true;
                }

                if (isDragging) {
                    // Scrolls opposite to the finger: moving up 20px gives dy -20 and scrolls 20px
                    // further, hiding more header; scrollTo clamps the result.
                    scrollBy(0, (int) (-dy));

                    // Once the header is fully hidden during an upward drag, the same event is
                    // re-dispatched as DOWN so the inner view starts its own gesture and keeps
                    // scrolling the content; dispatchedToChild is cleared so a later downward pull
                    // can be handed back again.
                    if (getScrollY() == topHeight && dy < 0) {
                        event.setAction(MotionEvent.ACTION_DOWN);
                        dispatchTouchEvent(event);
                        dispatchedToChild = false;
                    }
                }

                lastY = y;
                break;
            case MotionEvent.ACTION_UP:

                isDragging = false;

                // Velocity is in pixels per second, capped at maxFlingVelocity; its sign is
                // inverted for fling because a downward finger speed must reduce the scroll
                // offset.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityY = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocityY) > minFlingVelocity) {
                    fling(-velocityY);
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                releaseVelocityTracker();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            default:
                break;
        }
        // For every action except DOWN, the result of super.onTouchEvent is what gets returned.
        isConsume = super.onTouchEvent(event);
        return isConsume;
    }

    public void fling(int velocityY) {
        // Starts an OverScroller fling from the current offset, bounded to 0 to topHeight
        // vertically and held at 0 horizontally; computeScroll then applies it frame by frame.
        scroller.fling(0, getScrollY(), // start
                0, velocityY, // velocities
                0, 0, // x
                0, topHeight); // y
        invalidate();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps every scroll, including scrollBy and fling steps, to 0 to topHeight: with a 300px
        // header, y -20 becomes 0 and y 450 becomes 300. The super call is skipped for an
        // unchanged offset, but visibility is refreshed either way.
        if (y < 0) {
            y = 0;
        }
        if (y > topHeight) {
            y = topHeight;
        }
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
        notifyTopVisibility();
    }

    private void notifyTopVisibility() {
        // isTopHidden is true only at exactly topHeight, and both touch handlers depend on that.
        isTopHidden = getScrollY() == topHeight;
        if (topVisibilityListener != null) {
            topVisibilityListener.onTopVisibilityChanged(!isTopHidden);
        }
    }

    @Override
    public void computeScroll() {
        // While the fling runs, each frame applies its position through the clamping scrollTo and
        // asks for another frame; this stops once computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void releaseVelocityTracker() {
        if (null != velocityTracker) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void setOnTopVisibilityChangedListener(TopVisibilityListener listener) {
        this.topVisibilityListener = listener;
    }

    public void setScrollChangeListener(ScrollChangeListener ml) {
        this.scrollChangeListener = ml;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged2(l, t, oldl, oldt);
        }

    }

}
