/*
 * Image view that clips its drawing to a rounded rectangle once setCornerRadii has been called,
 * and lets an OnDrawListener draw on top afterwards.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class CornerImageView extends AppCompatImageView{
    private final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Path clipPath;
    private float[] cornerRadii;
    private RectF bounds;
    private OnDrawListener drawListener;

    public CornerImageView(Context context) {
        super(context);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDrawListener(OnDrawListener listener){
        this.drawListener = listener;
    }

    /**
     * Radii run clockwise from top-left, each used for both x and y. On API 18 and earlier the
     * view switches to a software layer.
     */
    public void setCornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        clipPath = new Path();
        cornerRadii = new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft};
        bounds = new RectF();
        invalidate();

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == clipPath) {
            super.onDraw(canvas);
        } else {
            // The path is rebuilt from the current size on every draw, so resizing after
            // setCornerRadii stays correct.
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CCW);
            // If clipPath throws UnsupportedOperationException, the image is still drawn,
            // unclipped.
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException e) {
            }
            super.onDraw(canvas);
        }

        // The listener runs after the image; in the rounded case the canvas is still clipped.
        if(null != drawListener){
            drawListener.onAfterDraw(this, canvas);
        }
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnDrawListener{
        void onAfterDraw(View view, Canvas canvas);
    }
}
