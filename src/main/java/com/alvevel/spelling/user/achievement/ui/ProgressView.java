/*
 * Draws a rounded progress bar behind its own text. First comes a full-width pill in bgColor, then
 * a fill in the main orange color whose width is the view width times progress, capped at the view
 * width. A fill narrower than the bar's height cannot hold a pill shape, so it is drawn as the
 * overlap of two circles instead.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.alvevel.spelling.R;

public class ProgressView extends AppCompatTextView {
    /**
     * Fraction of the width to fill; values above 1 are capped at full width in onDraw.
     */
    private float progress;
    private Paint paint;

    private RectF rect;
    /**
     * Defaults to 0, a fully transparent background, until setBgClolor is called.
     */
    private int bgColor;

    private int progressColor;

    private Path clipPath;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        paint = new Paint();
        rect= new RectF();
        clipPath = new Path();
        progressColor = ContextCompat.getColor(getContext(), R.color.main_orange);

        // Below API 18, clipPath is not supported with hardware acceleration, so the view is drawn
        // in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setBgClolor(int color) {
        this.bgColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(bgColor);
        int round = getHeight() / 2;
        rect.set(0,0,getWidth(),getHeight());
        canvas.drawRoundRect(rect, round, round, paint);

        int prg = (int) (getWidth() * progress);
        paint.setColor(progressColor);
        if (prg > getWidth()) {
            prg = getWidth();
        }
        // Example: height 40 and width 400 at progress 0.05 give prg 20, which is under 40. The
        // left end-cap circle, centered at x 20, is drawn clipped by a circle of the same radius
        // centered at x 0, so only their overlap shows.
        if (prg < getHeight()) {
            canvas.save();
            // the path is reused between draws, so drop the previous circle first
            clipPath.reset();
            clipPath.addCircle(prg - getHeight() / 2, getHeight() / 2, getHeight() / 2, Path.Direction.CCW);
            // An unsupported clip is ignored, in which case the whole left end-cap circle is
            // drawn.
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException e) {
            }
            canvas.drawCircle(getHeight() / 2, getHeight() / 2, getHeight() / 2, paint);
            canvas.restore();
        } else {
            // At progress 0.5, the same bar fills x 0 to 200 as a pill with corner radius 20.
            rect.set(0, 0, prg, getHeight());
            canvas.drawRoundRect(rect, round, round, paint);
        }
        // Drawn last so that the text sits on top of both bars.
        super.onDraw(canvas);
    }
}
