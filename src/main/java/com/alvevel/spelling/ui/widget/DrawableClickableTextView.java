/*
 * Text view that reports taps on its compound drawables separately from ordinary clicks. An
 * ACTION_UP inside a drawable's edge strip goes to drawableClickListener and is consumed, while
 * other touches follow normal TextView handling.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawableClickableTextView extends AppCompatTextView {
    public View.OnClickListener drawableClickListener;

    public DrawableClickableTextView(Context context) {
        super(context);
        // Being clickable makes the text view take the down, so the matching up reaches
        // onTouchEvent.
        setClickable(true);
    }

    public DrawableClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public DrawableClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setDrawableClickListener(View.OnClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Such an up is consumed even when no listener is set, so the ordinary click listener
        // never fires for it.
        if (event.getAction() == MotionEvent.ACTION_UP && isInDrawableArea(event.getX(), event.getY())) {
            if (drawableClickListener != null) {
                drawableClickListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Strips are measured from the view's edges using each drawable's bounds, ignoring padding,
     * and checked left, top, right, then bottom. For example, a 48px right drawable on a
     * 400px-wide view matches x > 352.
     */
    private boolean isInDrawableArea(float x, float y) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null &&
                x < left.getBounds().width()) {
            return true;
        }

        Drawable top = getCompoundDrawables()[1];
        if (top != null &&
                y < top.getBounds().height()) {
            return true;
        }

        Drawable right = getCompoundDrawables()[2];
        if (right != null &&
                x > getWidth() - right.getBounds().width()) {
            return true;
        }

        Drawable bottom = getCompoundDrawables()[3];
        return bottom != null &&
                y > getHeight() - bottom.getBounds().height();

    }
}
