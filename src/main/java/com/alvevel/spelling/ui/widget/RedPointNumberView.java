/*
 * Shows a count as white text on a red pill or circle: counts of 0 or below hide the view, 1 to 99
 * show the number, and larger counts show "99+". The measured width is raised to at least the
 * height, so short text yields a circle.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;

public class RedPointNumberView extends AppCompatTextView {
    private Paint paint;

    public RedPointNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.text_red));

        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.dpToPx(12, context));
        setTextColor(getResources().getColor(R.color.white));
        int vpadding = AndroidUtils.dpToPx(1, context);
        int padding = AndroidUtils.dpToPx(5, context);
        setPadding(padding, vpadding, padding, vpadding);

        setData(0);
    }

    public void setData(int data) {
        if (data > 0) {
            if (data > 99) {
                setText("99+");
            } else {
                setText(Integer.toString(data));
            }
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(Math.max(width, height), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Height is rounded down to an even value; for example width 20 and height 20 give one
        // circle of radius 10, while width 30 and height 21 give end circles at x 10 and 20,
        // radius 10, joined by a rectangle.
        int height = getHeight() - getHeight() % 2;

        if (getWidth() / 2 == height / 2) {
            canvas.drawCircle(getWidth() / 2, height / 2, getWidth() / 2, paint);
        } else {
            canvas.drawCircle(height / 2, height / 2, height / 2, paint);
            canvas.drawCircle( getWidth() - height / 2, height / 2, height / 2, paint);
            canvas.drawRect( height / 2, 0, getWidth() - height / 2, height, paint);
        }

        // The background is painted first so the text from super draws over it.
        super.onDraw(canvas);
    }
}
