/*
 * Stacks a header, the scrollable child and a footer vertically. Negative margins hide the header
 * and footer until the layout is scrolled. onInterceptTouchEvent starts a drag only past the touch
 * slop, in a direction the mode allows, when the subclass reports the child is at that edge.
 * onTouchEvent then scrolls the layout by the pull distance divided by the friction. A release
 * past loadingSize calls startRefreshing, which pins the layout open and calls the listener, and
 * onRefreshComplete scrolls it back. While refreshing, no touches are intercepted or handled.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import cn.cydevex.res.R;
import cn.cydevex.ui.widget.pulltorefresh.internal.SubmarineLoadingLayout;

/**
 * A vertical layout around one scrollable view, with a loading header above and a loading footer
 * below it, both hidden. Pulling down at the start (or up at the end) past the header's height
 * starts a refresh and reports it to the OnRefreshListener2; onRefreshComplete hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH,
        MANUAL_REFRESH_ONLY;

        /**
         * MANUAL_REFRESH_ONLY allows neither pull, but setRefreshing still starts a refresh.
         */
        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum Orientation {
        VERTICAL
    }

    public enum LoadingStyle {
        SUBMARINE
    }

    /**
     * The look of the loading layouts made from now on.
     */
    public static LoadingStyle defaultLoadingStyle = LoadingStyle.SUBMARINE;

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * Content moves at half the finger's speed; a 240 px pull scrolls 120 px.
     */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final SubmarineLoadingLayout headerLayout;
    private final SubmarineLoadingLayout footerLayout;
    /**
     * loadingSize is both the loading layouts' height and the pull distance needed to refresh.
     */
    private final int loadingSize;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> refreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private boolean pullingFromStart;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60dp converted to pixels, truncated; for example, a density of 3.0 gives 180.
        loadingSize = (int) (60 * context.getResources().getDisplayMetrics().density);

        // Both layouts read the same attributes, and the array is recycled only after both
        // constructors have run. It must not be used after recycle.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        headerLayout = new SubmarineLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, attr);
        footerLayout = new SubmarineLoadingLayout(context, Mode.PULL_FROM_END, Orientation.VERTICAL, attr);
        attr.recycle();

        // This is called from the constructor, before a subclass's own field initializers run, so
        // implementations must not rely on their instance fields.
        refreshableView = createRefreshableView(context, attrs);
        LayoutParams header = new LayoutParams(LayoutParams.MATCH_PARENT, loadingSize);
        // The negative margin places the header just above the visible area, and scrolling to
        // -loadingSize brings it fully into view.
        header.topMargin = -loadingSize;
        addView(headerLayout, header);
        // Height 0 with weight 1 gives the child all space left between the two loading layouts.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        LayoutParams footer = new LayoutParams(LayoutParams.MATCH_PARENT, loadingSize);
        footer.bottomMargin = -loadingSize;
        addView(footerLayout, footer);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.refreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the header as loading and asks the listener for a refresh from the start.
     */
    public final void setRefreshing() {
        // The guard stops the listener from being called again while a refresh is already running.
        if (!refreshing) {
            startRefreshing(true);
        }
    }

    /**
     * Ends a refresh from either direction: it resets both layouts, clears any drag and snaps the
     * scroll back to 0 with no animation.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        beingDragged = false;
        headerLayout.resetLoading();
        footerLayout.resetLoading();
        scrollTo(0, 0);
    }

    private void startRefreshing(boolean fromStart) {
        refreshing = true;
        pullingFromStart = fromStart;
        (fromStart ? headerLayout : footerLayout).startLoading();
        // A negative scroll shows the header and a positive one shows the footer, each exactly
        // loadingSize tall.
        scrollTo(0, fromStart ? -loadingSize : loadingSize);
        if (refreshListener != null) {
            if (fromStart) {
                refreshListener.onPullDownToRefresh(this);
            } else {
                refreshListener.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, touches go to the child untouched.
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down only records the start point; a drag can begin only on a later move.
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                // A positive dy means the finger moved down. For example, with a slop of 24, a
                // move of 30 px down at the top starts a pull from the start.
                if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
                    beingDragged = true;
                    pullingFromStart = true;
                } else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    beingDragged = true;
                    pullingFromStart = false;
                }
                break;
            default:
                // Up, cancel and other actions end any drag that has not been claimed.
                beingDragged = false;
                break;
        }
        // Returning true takes the gesture from the child, so the later events arrive at
        // onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag that interception started, the events are left unconsumed.
        if (refreshing || !beingDragged) {
            return false;
        }
        float dy = event.getY() - initialY;
        // For example, a pull from the start with dy 400 gives a scroll of -200. Moving back above
        // the start point clamps to 0 instead of revealing the footer.
        int scroll = pullingFromStart ? -(int) (Math.max(dy, 0) / FRICTION) : (int) (Math.max(-dy, 0) / FRICTION);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollTo(0, scroll);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // Only a release refreshes, and only once the scroll reaches loadingSize. With
                // loadingSize 180, that takes a pull of at least 360 px, while a cancel always
                // springs back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(scroll) >= loadingSize) {
                    startRefreshing(pullingFromStart);
                } else {
                    scrollTo(0, 0);
                }
                return true;
            default:
                return true;
        }
    }
}
