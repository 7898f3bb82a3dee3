/*
 * Draws a seek bar as a played segment, a dimmer remaining segment and a play icon whose left edge
 * sits at the current position, with an optional spinning loading icon on top. Callers push
 * progress with setProgress and loading state with setIsLoading. A touch that starts near the icon
 * switches drawing to dragProgress, which follows the finger and goes to the DragListener on
 * release. While loading, each draw schedules the next one 60 ms later, so the spinner keeps
 * turning until loading is cleared.
 */
package com.alvevel.spelling.ui.widget;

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

public class PlayProgressView extends View {

    private final int iconSize = AndroidUtils.dpToPx(30, AppController.instance().getApplication());
    private final int strokeWidth = AndroidUtils.dpToPx(8, AppController.instance().getApplication());
    /**
     * Inset at both ends of the track, equal to the stroke width plus 2 dp, so the track length is
     * the width minus twice this.
     */
    private final int padding = strokeWidth + AndroidUtils.dpToPx(2, AppController.instance().getApplication());

    public static class PlayProgressConfig {
        public Drawable icon;
        public int color;
    }

    public interface DragListener {
        void onDragging();
        void onDragEnd(float progress);
    }

    private float progress = 0;
    private Drawable loadingIcon;
    private Drawable playIcon;
    private boolean loading;
    /**
     * Spinner angle in degrees, advanced by 30 on each loading draw and reset to 0 by
     * setIsLoading.
     */
    private long rotateAngle;
    private int progressColor;
    private Runnable refreshTask;
    private boolean dragging;
    private float dragProgress;
    private DragListener dragListener;

    public PlayProgressView(Context context) {
        super(context);
        init();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint paint;
    private void init() {
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        playIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_play_current);
        if (playIcon != null) {
            playIcon.setBounds(0, 0, playIcon.getIntrinsicWidth(), playIcon.getIntrinsicHeight());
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

    public void setConfig(PlayProgressConfig config) {
        // A color of 0 keeps the current one; a new icon gets its intrinsic size as bounds so
        // draw() paints it at full size.
        if (config.color != 0) {
            progressColor = config.color;
        }
        if (config.icon != null) {
            playIcon = config.icon;
            playIcon.setBounds(0, 0, playIcon.getIntrinsicWidth(), playIcon.getIntrinsicHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (playIcon != null) {
            // Width is whatever the parent offers; height is the largest of 30 dp, the play icon's
            // height and the stroke width.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    Math.max(iconSize, Math.max(playIcon.getIntrinsicHeight(), strokeWidth)));
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setIsLoading(boolean loading) {
        this.loading = loading;
        rotateAngle = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                int pos = (int) (progress * getWidth());
                // The press counts as grabbing the thumb only within 15 dp of progress times the
                // full width.
                if (Math.abs(x - pos) < AndroidUtils.dpToPx(15, getContext())) {
                    dragging = true;
                    if (getWidth() != 0)
                        dragProgress = (float) pos / getWidth();
                } else {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    x = (int) event.getX();
                    if (getWidth() != 0) {
                        // Maps the finger onto the inset track and clamps the result to 0..1; for
                        // example width 320, padding 30 and x 175 give (175 - 30) / 260 ≈ 0.56.
                        dragProgress = (float) (x - padding) / (getWidth() - padding * 2);
                        if (dragProgress < 0)
                            dragProgress = 0;
                        if (dragProgress > 1)
                            dragProgress = 1;
                    }
                    if (dragListener != null)
                        dragListener.onDragging();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && dragListener != null)
                    dragListener.onDragEnd(dragProgress);
                invalidate();
                // dragging is cleared in a posted task, so until that task runs, draws still use
                // dragProgress rather than progress.
                post(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }

        return true;
    }

    public void setOnDragProgressListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While dragging, the finger position takes precedence over the last value from
        // setProgress.
        int pos = (int) ((dragging ? dragProgress : progress) * (getWidth() - padding * 2));

        //画进度条
        paint.setColor(progressColor);
        canvas.translate(padding, canvas.getHeight() / 2);
        canvas.drawLine(0, 0, pos, 0, paint);

        //画剩余进度条
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white_50));
        // Translations accumulate: first padding, then pos, then minus padding, so the play icon's
        // left edge ends at x = pos, vertically centered on the track.
        canvas.translate(pos, 0);
        canvas.drawLine(0, 0, getWidth() - padding * 2 - pos, 0, paint);

        //画播放按钮
        canvas.translate(-padding, -playIcon.getIntrinsicHeight() / 2);
        if (playIcon != null) {
            playIcon.draw(canvas);
        }

        //画加载圈圈
        if (loading) {
            // The spinner is offset 3 dp into the icon and rotated about a point 7 dp from that
            // offset.
            canvas.translate(AndroidUtils.dpToPx(3, getContext()), AndroidUtils.dpToPx(3, getContext()));
            canvas.rotate(rotateAngle, AndroidUtils.dpToPx(7, getContext()),
                    AndroidUtils.dpToPx(7, getContext()));
            rotateAngle += 30;
            if (loadingIcon != null) {
                loadingIcon.draw(canvas);
            }
            // Removing before posting keeps at most one pending refresh; when not loading, any
            // pending refresh is dropped so the spinner stops.
            removeCallbacks(refreshTask);
            postDelayed(refreshTask, 60);
        } else {
            removeCallbacks(refreshTask);
        }
    }
}
