/*
 * ConstraintLayout that closes its activity on a rightward swipe. onInterceptTouchEvent records
 * where and when the touch began, and takes the gesture from children once it moves right far
 * enough while staying nearly level. onTouchEvent then judges the swipe on lift and calls
 * onBackPressed with a slide-right exit animation. setFlingOutEnable(false) restores plain
 * ConstraintLayout handling.
 */
package com.alvevel.spelling.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;

public class ConstrainLayoutFlingOut extends ConstraintLayout {
    private int downX;
    private int downY;
    private long downTime;
    private float flingThreshold;
    private float maxVerticalOffset;
    private float density;
    private boolean flingOutEnabled = true;
    private Context context;

    public ConstrainLayoutFlingOut(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        // Both thresholds are 10dp, e.g. 30px at density 3.
        this.flingThreshold = 10 * this.density;
        this.maxVerticalOffset = 10 * this.density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;

        if (false == flingOutEnabled) {
            intercept = super.onInterceptTouchEvent(event);
        } else {
            switch (event.getAction()) {
                // The down is not intercepted, so children still receive it.
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    downTime = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    int xOffset = (int) (event.getRawX()) - downX;
                    int yOffset = (int) (event.getRawY()) - downY;
                    // Only rightward moves qualify. Once the gesture is intercepted, children get
                    // ACTION_CANCEL and the rest of it comes to onTouchEvent.
                    if (xOffset >= flingThreshold && Math.abs(yOffset) < maxVerticalOffset){
                        intercept = true;
                    }
                }
                    break;
                default:
                    break;
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (false == flingOutEnabled) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int xOffset = (int) (event.getRawX()) - downX;
                int yOffset = (int) (event.getRawY()) - downY;
                long duration = System.currentTimeMillis() - downTime;
                Activity activity = ViewUtils.getActivity(this);
                // Needs more horizontal than vertical travel, and a speed scaled by density. At
                // density 2.25 (sqrt 1.5), a 300px swipe passes in 500ms (900 > 750) but not in
                // 700ms (900 < 1050).
                if (xOffset > Math.abs(yOffset) && 3 * xOffset > duration * Math.sqrt(density) &&
                        activity != null) {
                    activity.onBackPressed();
                    activity.overridePendingTransition(0,
                            R.anim.base_slide_right_out);
                }
                break;

            default:
                break;
        }
        // Consuming every event keeps the gesture here even when no child took the down.
        return true;
    }

    public void setFlingOutEnable(boolean enable) {
        this.flingOutEnabled = enable;
    }
}
