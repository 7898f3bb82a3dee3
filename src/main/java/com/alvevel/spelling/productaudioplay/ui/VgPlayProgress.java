/*
 * Progress row that wraps a PlayProgressView and two time labels found in onFinishInflate. Its
 * setters pass progress, loading state and the drag listener straight through to the progress
 * view, so they must be called only after inflation.
 */
package com.alvevel.spelling.productaudioplay.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvevel.spelling.R;

/**
 * 进度条
 */
public class VgPlayProgress extends RelativeLayout {
    private PlayProgressView progressView;
    private TextView currentTimeView;
    private TextView durationView;

    public VgPlayProgress(Context context) {
        super(context);
    }

    public VgPlayProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VgPlayProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VgPlayProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressView = (PlayProgressView) findViewById(R.id.progress);
        currentTimeView = (TextView) findViewById(R.id.tvCurrent);
        durationView = (TextView) findViewById(R.id.tvDuration);
    }

    public void setProgress(float progress) {
        // Passed on unclamped; the value is a fraction of the track, expected in 0..1.
        progressView.setProgress(progress);
    }

    public void setLoadingState(boolean isLoading) {
        // Also restarts the spinner angle at 0 each time it is called.
        progressView.setIsLoading(isLoading);
    }

    public void setOnDragListener(PlayProgressView.DragListener listener) {
        progressView.setOnDragProgressListener(listener);
    }
}
