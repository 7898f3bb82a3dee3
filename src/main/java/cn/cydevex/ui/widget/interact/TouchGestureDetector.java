/*
 * Reduces a touch stream to three callbacks: down, up without movement, and cancel. Moving farther
 * than the system touch slop from the down point on either axis reports a cancel once and marks
 * the gesture as moved, after which up is not reported. The state lasts from one down to the next,
 * and every event is reported as handled.
 */
package cn.cydevex.ui.widget.interact;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class TouchGestureDetector {
    public interface TouchListener {
        /**
         * [0----down----up----cancel---) 表示整个Touch的生命周期
         */
        void onDown(MotionEvent event);

        /**
         * 手指按下后抬起
         */
        void onUp(MotionEvent event);

        /**
         * 手指按下后移动或者其他方式取消
         */
        void onCancel(MotionEvent event);
    }

    /**
     * The system touch slop for this context, in pixels.
     */
    private final float touchSlop;
    private final TouchListener listener;
    private float downX;
    private float downY;
    private boolean moved;

    public TouchGestureDetector(Context context, TouchListener listener) {
        this.listener = listener;

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    public boolean dispatchTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            //gesture begin
            downX = event.getRawX();
            downY = event.getRawY();
            // Reset on each down so a new gesture starts unmoved.
            moved = false;

            if (listener != null) {
                listener.onDown(event);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            //gesture end
            if (listener != null) {
                // A system cancel that comes after a move has already cancelled reports a cancel a
                // second time.
                listener.onCancel(event);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            //gesture end
            if (!moved) {
                // An up after the gesture has moved gives no call; the earlier cancel already
                // ended it.
                if (listener != null) {
                    listener.onUp(event);
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            //don't use the delta move amount
            float x = event.getRawX();
            float y = event.getRawY();
            // Distances are checked per axis from the down point in raw coordinates. For example,
            // with a slop of 24, a down at x 100 and a move to x 125 gives 25 > 24, so the gesture
            // cancels.
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                if (!moved) {
                    //gesture first moved
                    if (listener != null) {
                        listener.onCancel(event);
                    }
                }
                moved = true;
            }
        }
        // Returns true for every action so the host keeps receiving the rest of the stream.
        return true;
    }
}
