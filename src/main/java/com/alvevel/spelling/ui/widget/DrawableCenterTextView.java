/*
 * Text view that centres its left compound drawable and its text as one block. Inflation turns
 * CENTER or CENTER_HORIZONTAL gravity into left alignment, and onDraw shifts the canvas right by
 * half the spare width.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class DrawableCenterTextView extends AppCompatTextView {
    public boolean skipCenterDraw = false;

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int gravity = getGravity();
        // Only these exact gravity values qualify; any other combination draws normally.
        if (gravity == Gravity.CENTER) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if(gravity == Gravity.CENTER_HORIZONTAL) {
            setGravity(Gravity.LEFT);
        } else {
            // onFinishInflate runs only for XML inflation, so a view built in code keeps this
            // false and is shifted with its gravity unchanged.
            skipCenterDraw = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (skipCenterDraw) {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getCompoundDrawables()[0];
        if (drawable != null) {
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            float bodyWidth = textWidth + drawable.getIntrinsicWidth() + drawablePadding;
            // Example: width 300, padding 10 per side, text 100, drawable 24 and gap 6 give a body
            // of 130 and a shift of (280 - 130) / 2 = 75.
            canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2, 0);
        }
        super.onDraw(canvas);
    }
}
