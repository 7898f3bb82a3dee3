/*
 * A ScrollView with pull-to-refresh, whose single child is a vertical LinearLayout holding a
 * header above a content layout. onInterceptTouchEvent takes over mostly vertical drags while the
 * view is scrolled to the top. onTouchEvent then turns those drags into header height changes
 * through pullHead, which also updates the header's state. On release, a Scroller read back in
 * computeScroll animates the header. It goes either to its default height while loading, after the
 * refresh listener fires, or back to zero.
 */
package com.alvevel.spelling.ui.widget.scrollview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.alvevel.spelling.R;

public class PullToRefreshScrollView extends ScrollView {

    private static final String TAG = PullToRefreshScrollView.class.getSimpleName();
    private Context context;
    /**
     * -1 marks that no drag position is being tracked; onTouchEvent seeds it from the next event
     * it sees.
     */
    private float lastTouchY = -1;//滚动状态开始时的Y轴位置
    private boolean pullable = true;//可下拉刷新

    public PullToRefreshScrollViewHead head;
    private LinearLayout contentLayout;//内容布局层
    private Scroller scroller;
    private OnRefreshListener refreshListener;
    private OnScrollChangedListener scrollListener;
    private OverScrollListener overScrollListener;

    /**
     * Placeholder until init replaces it with the system's scaled touch slop.
     */
    int touchSlop = 8;//触发内部滑动最小距离
    float downY = 0;//点击时的y坐标
    float downX = 0;//点击时的x坐标

    public interface OnRefreshListener {
        /**
         * Called when the user has indicated they would like to refresh.
         */
        void onRefresh();
    }


    public void setOnScrollListener(OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setmOverScrolledListener(OverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    /**
     * 监听scrollViewer滑动情况
     */
    public interface OnScrollChangedListener {
        void onScrollChanged3(PullToRefreshScrollView obsw, int x, int y, int oldx, int oldy);
    }

    /**
     * 监听边缘拉伸结果
     */
    public interface OverScrollListener {
        void onOverScrolled2(int i, boolean clampedY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged3(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (overScrollListener != null&&scrollY!=0) {
            overScrollListener.onOverScrolled2(scrollY, clampedY);
        }
    }

    public PullToRefreshScrollView(Context context) {
        super(context);
        init(null);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        context = getContext();
        scroller = new Scroller(context, new DecelerateInterpolator());
        // The head is added before the content, so it sits above it and pushes the content down as
        // it grows.
        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        head = new PullToRefreshScrollViewHead(context);
        parent.addView(head);
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshScrollView);
        // Index 0 of the PullToRefreshScrollView styleable names a layout to inflate as the
        // content; 0 means none was given.
        int contentId = attr.getResourceId(0, 0);
        attr.recycle();
        if(contentId == 0) {
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }else{
            // The inflated root is cast, so its top element must be a LinearLayout or a
            // ClassCastException is thrown.
            contentLayout = (LinearLayout) inflate(context,contentId,null);
        }
        parent.addView(contentLayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void triggerRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:{
                downY = ev.getRawY();
                downX = ev.getRawX();
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // Deltas are measured from the previous event, not from the press, because downX
                // and downY are overwritten on every move.
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                downX = ev.getRawX();
                downY = ev.getRawY();
                // Intercepts only at the top, for mostly vertical motion past the slop. With a
                // slop of 16 at scrollY 0, dy 20 with dx 5 is taken, while dy 20 with dx 25 is
                // left to the children. Upward drags qualify too.
                if(getScrollY() <= 0 && Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > touchSlop){
                    return  true;
                }
                break;
            }
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullable) {
            return  super.onTouchEvent(ev);
        }
        // If the press went to a child and the first event seen here is a move, seeding it avoids
        // a large first delta.
        if(lastTouchY == -1){
            lastTouchY = ev.getRawY();
        }
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                float dy =  ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                if(getScrollY() <= 0){
                    // Finger travel is damped: a 90 px downward move grows the head by 50 px, and
                    // upward moves shrink it.
                    pullHead(dy / 1.8f);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                lastTouchY = -1;
                // A release past the threshold switches to LOADING and fires the refresh. The
                // check below then also sees LOADING and restarts the same animation toward the
                // default height.
                if(head.getState() == PullToRefreshScrollViewHead.ENOUGH_PULL){
                    head.setState(PullToRefreshScrollViewHead.LOADING);
                    triggerRefresh();
                    animateHeadHeight(head.getLayoutHeight(),head.getDefaultHeadHeight() - head.getLayoutHeight());
                }
                if (head.getState() == PullToRefreshScrollViewHead.LOADING) {
                    animateHeadHeight(head.getLayoutHeight(), head.getDefaultHeadHeight() - head.getLayoutHeight());
                }else{
                    // Any other state collapses the head to zero, and the state itself is left as
                    // it was.
                    animateHeadHeight(head.getLayoutHeight(), -head.getLayoutHeight());
                }
                break;
            }
            default: {
                // Covers ACTION_CANCEL among other actions: tracking resets, but the head keeps
                // its current height.
                lastTouchY = -1;// reset
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 用于下拉时更新下拉头状态
     * @param deltaY 滑动的偏移量
     */
    public void pullHead(float deltaY){
        // Example: with a default height of 150, a current height of 140 and a delta of 20, the
        // result is 160. That is above the default, so the state becomes ENOUGH_PULL and onPull
        // gets about 1.07.
        int newHeight =  (int)(head.getLayoutHeight() + deltaY);
        // Results below zero are dropped entirely, so a 10 px shrink from a height of 5 leaves the
        // head at 5.
        if(newHeight < 0) return;
        head.setLayoutHeight(newHeight);
        // While loading, dragging resizes the head but never changes its state.
        if(head.getState() != PullToRefreshScrollViewHead.LOADING){
            if(newHeight > head.getDefaultHeadHeight()){
                head.setState(PullToRefreshScrollViewHead.ENOUGH_PULL);
            }else {
                head.setState(PullToRefreshScrollViewHead.SHOW);
            }

            head.onPull(newHeight / (float)head.getDefaultHeadHeight());
        }
    }

    @Override
    public void computeScroll() {
        if(scroller.computeScrollOffset()){
            // The scroller's Y value is used as the head height, not as a scroll offset.
            // invalidate schedules another computeScroll until the animation ends.
            head.setLayoutHeight(scroller.getCurrY());
            invalidate();
        }
        super.computeScroll();
    }

    /**
     * 设置HeadView的高度
     * @param from 从getLayoutHeight()
     * @param dis  ±调整高度变化
     */
    private void animateHeadHeight(int from, int dis){
        // Runs for 400 ms with the DecelerateInterpolator from init; for example, starting at 180
        // with dis -30 ends at 150.
        scroller.startScroll(0, from, 0, dis, 400);
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }
    public void setPullable(boolean pullable) {
        // When false, onTouchEvent defers straight to ScrollView, but onInterceptTouchEvent still
        // intercepts as before.
        this.pullable = pullable;
    }

    public LinearLayout getmContentLayout() {
        return contentLayout;
    }
}
