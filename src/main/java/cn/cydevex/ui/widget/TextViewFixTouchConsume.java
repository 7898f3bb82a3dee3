/*
 * TextView whose clickable spans react to touches while every other touch is left to the parent. A
 * shared LinkMovementMethod subclass handles DOWN, UP and CANCEL by finding the ClickableSpan
 * under the finger, highlighting it on DOWN and clicking it on UP, and marks the view as consumed
 * only in those cases. onTouchEvent resets that flag, runs the normal TextView handling, and
 * returns the flag instead of TextView's own result.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewFixTouchConsume extends TextView {

    public TextViewFixTouchConsume(Context context) {
        super(context);
        initMovementMethod();
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMovementMethod();
    }

    private void initMovementMethod() {
        setMovementMethod(TouchConsumeMovementMethod.sharedInstance());
    }

    @Override
    public boolean hasFocusable() {
        // Reports no focusable content regardless of the movement method set on the view.
        return false;
    }

    /**
     * Package-visible so the movement method can set it during super.onTouchEvent; it stays false
     * after any touch that misses a link.
     */
    boolean touchConsumed;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchConsumed = false;
        super.onTouchEvent(event);
        return touchConsumed;
    }

    public static class TouchConsumeMovementMethod extends LinkMovementMethod {

        /**
         * One lazily created instance is shared by every view, so the highlighted range below is
         * shared across them too.
         */
        static TouchConsumeMovementMethod instance;

        public static TouchConsumeMovementMethod sharedInstance() {
            if (instance == null) {
                instance = new TouchConsumeMovementMethod();
            }
            return instance;
        }

        private int selectionStart, selectionEnd;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_CANCEL) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point to layout coordinates by removing padding and adding
                // the scroll offset before asking the layout for the character offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    int start = buffer.getSpanStart(link[0]);
                    int end = buffer.getSpanEnd(link[0]);

                    // getSpans with off as both ends also returns a span that ends exactly at off;
                    // requiring off below end ignores a touch just past the link's last character.
                    if (off < end) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].onClick(widget);
                            clearHighlight(buffer);
                        } else if (action == MotionEvent.ACTION_DOWN) {
                            selectionStart = start;
                            selectionEnd = end;
                            buffer.setSpan(new BackgroundColorSpan(Color.parseColor("#d6f0fa")),
                                    selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            clearHighlight(buffer);
                        }
                        if (widget instanceof TextViewFixTouchConsume) {
                            ((TextViewFixTouchConsume) widget).touchConsumed = true;
                        }
                        return true;
                    }
                }

                // A touch away from any link clears a pending highlight and falls through to plain
                // Touch handling, leaving touchConsumed false.
                clearHighlight(buffer);
            }

            return Touch.onTouchEvent(widget, buffer, event);
        }

        private void clearHighlight(Spannable buffer) {
            // Only a recorded range is cleared, by laying a transparent background span over it
            // and resetting both ends to 0.
            if (selectionStart < selectionEnd) {
                buffer.setSpan(new BackgroundColorSpan(0x00000000), selectionStart,
                        selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectionEnd = selectionStart = 0;
            }
        }
    }
}
