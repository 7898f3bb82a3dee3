/*
 * Turns a rightward swipe across a RelativeLayout into closing its activity with a slide-out
 * animation. onInterceptTouchEvent records where and when a gesture started. It takes the gesture
 * away from the children once the finger has moved far enough right while staying nearly level.
 * onTouchEvent then judges the release by direction and speed and calls onBackPressed. While
 * disabled through setFlingOutEnable, both handlers defer to RelativeLayout.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.cydevex.res.AppResources;
import cn.cydevex.ui.ViewUtils;

public class RelativeLayoutFlingOut extends RelativeLayout{

    private Context context;

    private boolean flingOutEnabled = true;

    /**
     * Raw screen coordinates and time of the last ACTION_DOWN. They are written during
     * interception and read by onTouchEvent at release.
     */
    private int downX;
    private int downY;
    private  long downTime;

    private float minSwipeDistance;
    private float maxVerticalOffset;
    private float density;

    public RelativeLayoutFlingOut(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;

        // Both thresholds are 10 dp in pixels. For example, density 3 gives 30 px.
        minSwipeDistance = 10 * density;
        maxVerticalOffset = 10 * density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!flingOutEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:{
                    int moveX = (int) ev.getRawX();
                    int moveY = (int) ev.getRawY();
                    int offsetX = moveX - downX;
                    int offsetY = moveY - downY;
                    // Example at density 3: down at x=100, move to x=135 with dy=5. Then 35 ≥ 30
                    // and 5 < 30, so the gesture is intercepted. Leftward movement never
                    // qualifies.
                    if (offsetX >= minSwipeDistance && Math.abs(offsetY) < maxVerticalOffset) {
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    downX = (int) ev.getRawX();
                    downY = (int) ev.getRawY();
                    downTime = System.currentTimeMillis();
                    break;
                }
            }

            // Anything else leaves events with the children.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!flingOutEnabled) {
            return super.onTouchEvent(event);
        } else {
            switch (event.getAction()) {

                case MotionEvent.ACTION_UP: {
                    int upX = (int) event.getRawX();
                    int upY = (int) event.getRawY();
                    int offsetX = upX - downX;
                    int offsetY = upY - downY;
                    long swipeTime = System.currentTimeMillis() - downTime;
                    Activity activity = ViewUtils.getActivity(this);
                    // Horizontal movement must be rightward and larger than the vertical movement.
                    if (offsetX > Math.abs(offsetY)) {
                        // The speed test requires more than sqrt(density)/3 px per ms. At density
                        // 4, a 200 px swipe in 250 ms gives 600 > 500 and closes the activity; the
                        // same swipe in 400 ms gives 600 < 800 and does not.
                        if (offsetX * 3 > swipeTime * Math.sqrt(density) && null != activity) {
                            activity.onBackPressed();
                            activity.overridePendingTransition(0, AppResources.AnimRes.base_slide_right_out);
                        }
                    }
                    break;
                }
            }

            // Returning true for every action keeps this view receiving the rest of the gesture,
            // including ACTION_UP.
            return true;
        }
    }

    public void setFlingOutEnable(boolean flingOutEnable) {
        this.flingOutEnabled = flingOutEnable;
    }

}
