/*
 * Custom seek bar that draws a horizontal track: the played part in progressColor, the rest in
 * half-white, a thumb icon at the boundary, and a spinning loading icon over the thumb while
 * loading. Touch handling lets the user grab the thumb: a down event near it starts a drag, moves
 * update a clamped dragProgress, and up or cancel reports the final value through DragListener.
 * While dragging, onDraw uses dragProgress instead of progress, so setProgress calls from playback
 * do not move the thumb under the finger. The loading spinner animates by having each draw post a
 * delayed redraw of itself.
 */
package com.alvevel.spelling.productaudioplay.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;

/**
 * 播放进度view
 */
public class PlayProgressView extends View {
    private final int minHeight = AndroidUtils.dpToPx(30f, AppController.instance().getApplication());
    private final int strokeWidth = AndroidUtils.dpToPx(8f, AppController.instance().getApplication());
    /**
     * The track is inset by this amount on both sides so the round caps and thumb stay inside the
     * view. At density 2, stroke is 16px and the inset 20px, so a 440px-wide view has a 400px
     * usable track.
     */
    private final int thumbInset = strokeWidth + AndroidUtils.dpToPx(2f, AppController.instance().getApplication());
    private Paint paint;
    /**
     * Fraction of the track, expected in 0..1; setProgress does not clamp it.
     */
    private float progress = 0.0f;
    private boolean dragging;
    /**
     * Meaningful only while dragging is true; it is what onDraw and onDragEnd use then.
     */
    private float dragProgress;
    private Drawable currentIcon;

    private DragListener dragListener;

    private boolean loading;
    private Drawable loadingIcon;
    /**
     * Degrees; grows by 30 on each loading frame and is reset to 0 by setIsLoading.
     */
    private long loadingAngle;
    private Runnable refreshTask;
    private int progressColor;

    public static class ProgressConfig {
        public int color;
        public Drawable icon;
    }

    public PlayProgressView(Context context) {
        super(context);
        initView();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        currentIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_play_current);
        if (currentIcon != null) {
            currentIcon.setBounds(0, 0, currentIcon.getIntrinsicWidth(), currentIcon.getIntrinsicHeight());
        }

        loadingIcon = ContextCompat.getDrawable(getContext(), R.drawable.player_loading_small);
        if (loadingIcon != null) {
            loadingIcon.setBounds(0, 0, loadingIcon.getIntrinsicWidth(), loadingIcon.getIntrinsicHeight());
        }

        refreshTask = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
        progressColor = ContextCompat.getColor(getContext(), R.color.player_yellow);
    }

    /**
     * A color of 0 means keep the current color. A new icon gets bounds at its intrinsic size
     * because onDraw places it with canvas translations, not with bounds.
     */
    public void setConfig(ProgressConfig config) {
        if (config.color != 0) {
            progressColor = config.color;
        }
        if (config.icon != null) {
            currentIcon = config.icon;
            currentIcon.setBounds(0, 0, currentIcon.getIntrinsicWidth(), currentIcon.getIntrinsicHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentIcon != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            //最小高度的设置要注意
            int height = Math.max(minHeight, Math.max(currentIcon.getIntrinsicHeight(), strokeWidth));
            setMeasuredDimension(width, height);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setIsLoading(boolean loading) {
        this.loading = loading;
        // Restarting the angle makes the spinner start upright each time loading is switched.
        this.loadingAngle = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The method returns true for every event, so the view keeps receiving the rest of the
        // gesture even when the down event missed the thumb.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                // Maps progress to a view x the same way onDraw does. With width 440, inset 20 and
                // progress 0.5: 20 + 0.5 * 400 = 220; a down at x 240 is 20px away, under the 15dp
                // (30px at density 2) grab radius, so a drag starts.
                int progressX = thumbInset + (int) (this.progress * (getWidth() - thumbInset * 2));

                if ((Math.abs(x - progressX)) < (AndroidUtils.dpToPx(15f, getContext()))) {
                    dragging = true;
                    if (getWidth() != 0) {
                        dragProgress = this.progress;
                    }

                } else {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int x1 = (int) event.getX();
                    if (getWidth() != 0) {
                        // Inverse of the mapping above: with width 440 and inset 20, x 120 gives
                        // (120 - 20) / 400 = 0.25; points past either end are clamped to 0 or 1
                        // below.
                        dragProgress = (float) (x1 - thumbInset) / (getWidth() - thumbInset * 2);
                        if (dragProgress < 0) {
                            dragProgress = 0;
                        }
                        if (dragProgress > 1.0f) {
                            dragProgress = 1.0f;
                        }
                    }
                    if (dragListener != null) {
                        dragListener.onDragging();
                    }
                    invalidate();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // onDragEnd fires only for a drag that began on the thumb, and receives the last
                // clamped dragProgress.
                if (dragging && dragListener != null) {
                    dragListener.onDragEnd(dragProgress);
                }
                invalidate();
                // dragging is cleared later on the main thread, so the redraw requested just above
                // still shows dragProgress rather than jumping back to the old progress.
                post(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                });

                break;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progressX = dragging ? (int) (dragProgress * (getWidth() - thumbInset * 2)) : (int) (progress * (getWidth() - thumbInset * 2));
        paint.setColor(progressColor);
        // Origin moves to the track's left end at mid-height; every later coordinate is relative
        // to this shifted canvas.
        canvas.translate(thumbInset, canvas.getHeight() / 2);
        canvas.drawLine(0, 0, progressX, 0, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white_50));
        // After this shift x 0 is the thumb position, so the second line runs from the thumb to
        // the track's right end.
        canvas.translate(progressX, 0);
        canvas.drawLine(0, 0, getWidth() - thumbInset * 2 - progressX, 0, paint);
        // Net x shift is back to progressX in view coordinates, so the icon's left edge sits there
        // and it is centered vertically on the track.
        canvas.translate(-thumbInset, -currentIcon.getIntrinsicHeight() / 2);
        if (currentIcon != null) {
            currentIcon.draw(canvas);
        }
        if (loading) {
            canvas.translate(AndroidUtils.dpToPx(3f, getContext()), AndroidUtils.dpToPx(3f, getContext()));
            // The spinner is offset 3dp and rotated about a point 7dp in from that offset origin,
            // turning 30 degrees more on each frame.
            canvas.rotate(loadingAngle, AndroidUtils.dpToPx(7f, getContext()), AndroidUtils.dpToPx(7f, getContext()));
            loadingAngle += 30;
            if (loadingIcon != null) {
                loadingIcon.draw(canvas);
            }
            // Removing before posting keeps at most one pending redraw. At 60ms per frame that is
            // about 16 frames a second, and 12 frames of 30 degrees make one turn in about 0.72s.
            removeCallbacks(refreshTask);
            postDelayed(refreshTask, 60);
        } else {
            // Stops the redraw loop once loading is off.
            removeCallbacks(refreshTask);
        }

    }

    /**
     * onDragging fires on every move while dragging; onDragEnd fires once when the finger lifts or
     * the gesture is cancelled.
     */
    public interface DragListener {
        void onDragging();

        void onDragEnd(float progress);
    }

    public void setOnDragProgressListener(DragListener listener) {
        dragListener = listener;
    }
}
