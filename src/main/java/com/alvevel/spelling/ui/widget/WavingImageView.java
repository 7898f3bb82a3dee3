/*
 * Plays an eleven-frame animation by posting a task that shows the next frame through the image
 * service every 100 ms and reposts itself until stopWave or detachment cancels it.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;

public class WavingImageView extends AppCompatImageView {

    private final int[] resIds = new int[] {
            R.drawable.uploading_record_1,
            R.drawable.uploading_record_2,
            R.drawable.uploading_record_3,
            R.drawable.uploading_record_4,
            R.drawable.uploading_record_5,
            R.drawable.uploading_record_6,
            R.drawable.uploading_record_7,
            R.drawable.uploading_record_8,
            R.drawable.uploading_record_9,
            R.drawable.uploading_record_10,
            R.drawable.uploading_record_11};
    private int frameIndex = 0;

    /**
     * Advances before reading, so the first tick shows the second frame, since init already set
     * the first; from index 10 it wraps to 0.
     */
    private int getResourceId() {
        frameIndex ++;
        if (frameIndex >= resIds.length)
            frameIndex = 0;
        return resIds[frameIndex];
    }

    public WavingImageView(Context context) {
        this(context, null);
    }

    public WavingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WavingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImageResource(R.drawable.uploading_record_1);
    }

    private final Runnable waveTask = new Runnable() {
        @Override
        public void run() {
            AppServices.getImageService().displayResource(getResourceId(), WavingImageView.this);
            postDelayed(waveTask, 100);
        }
    };

    public void startWave() {
        // A pending tick is removed first so repeated calls never run two loops; frameIndex is not
        // reset, so a restart resumes at the next frame.
        removeCallbacks(waveTask);
        postDelayed(waveTask, 100);
    }

    public void stopWave() {
        removeCallbacks(waveTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the self-reposting task here stops it from running for a detached view.
        stopWave();
    }
}
