/*
 * Turns a touch stream into tap callbacks. onDown fires on press, and onUp fires on release only
 * if the finger never left the slop square. onCancel fires once when the finger does leave it, and
 * again on a system cancel. handleTouch keeps the press position and a moved flag between calls
 * and always returns true, so the caller consumes every event.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 点击事件追踪处理类，只处理点击事件
 */
class TouchTracker
{
    public interface TouchCallback
    {
        void onDown(MotionEvent event);
        void onUp(MotionEvent event);
        void onCancel(MotionEvent event);
    }

    private final TouchCallback callback;
    private final float touchSlop;

    private float downX;
    private float downY;

    private boolean moved;

    public TouchTracker(Context context, TouchCallback callback)
    {
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean handleTouch(MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            moved = false;

            if (callback != null) {
                callback.onDown(event);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (!moved && callback != null) {
                callback.onUp(event);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getRawX();
            float y = event.getRawY();
            // Either axis past the slop counts: with a slop of 16, moving 20 px sideways cancels
            // even with no vertical motion.
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                if (!moved && callback != null) {
                    callback.onCancel(event);
                }
                moved = true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (callback != null) {
                callback.onCancel(event);
            }
        }
        return true;
    }

}
