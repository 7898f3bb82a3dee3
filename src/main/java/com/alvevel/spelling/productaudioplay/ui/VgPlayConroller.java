/*
 * Control bar whose five image buttons, found after inflation, all share this view as their click
 * listener. onClick tracks each tap and then dispatches it by view id to one PlayControlListener
 * method, if a listener is set. setModeState and setPlayState only swap icons, and they rely on
 * the views found in onFinishInflate, so they must be called after inflation.
 */
package com.alvevel.spelling.productaudioplay.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;

import com.alvevel.spelling.R;

/**
 * 播放控制区域
 */
public class VgPlayConroller extends RelativeLayout implements View.OnClickListener {

    /**
     * Kept as fields because their icons change later; the other buttons only need the shared
     * listener.
     */
    private ImageView modeView;
    private ImageView playPauseView;
    private PlayControlListener listener;

    public VgPlayConroller(Context context) {
        super(context);
    }

    public VgPlayConroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VgPlayConroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VgPlayConroller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        modeView = (ImageView) findViewById(R.id.imvMode);
        ImageView leftView = (ImageView) findViewById(R.id.imvLeft);
        playPauseView = (ImageView) findViewById(R.id.imvPlayOrPause);
        ImageView rightView = (ImageView) findViewById(R.id.imvRight);
        ImageView playListView = (ImageView) findViewById(R.id.imvPlaylist);

        modeView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        playPauseView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        playListView.setOnClickListener(this);

    }

    public void setModeState(int modeState) {
        // 0, 1 and 2 select the repeat-all, single and shuffle icons; any other value leaves the
        // current icon as it is.
        if (modeState == 0) {
            modeView.setImageResource(R.drawable.play_mode_repeatall);
        } else if (modeState == 1) {

            modeView.setImageResource(R.drawable.play_mode_single);
        } else if (modeState == 2) {

            modeView.setImageResource(R.drawable.play_mode_shuffle);
        }
    }

    public void setPlayState(boolean isPlaying) {
        // Shows the stop icon while playing and the play icon otherwise.
        if (isPlaying) {
            playPauseView.setImageResource(R.drawable.stop_big);
        } else {
            playPauseView.setImageResource(R.drawable.play_big);
        }
    }

    public void setOnPlayConrollerListener(PlayControlListener listener) {
        this.listener = listener;
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        // Every click is tracked, even when no listener is set or the id matches no case.
        ClickTracker.trackClick(v);

        // Each case calls one listener method for the button with that id, after a null check on
        // the listener.
        switch (v.getId()) {
            case R.id.imvMode:
                if (listener != null) {
                    listener.onModeClick();
                }

                break;
            case R.id.imvLeft:
                if (listener != null) {
                    listener.onLeftClick();
                }
                break;
            case R.id.imvPlayOrPause:
                if (listener != null) {
                    listener.onPlayPauseClick();
                }
                break;
            case R.id.imvRight:
                if (listener != null) {
                    listener.onRightClick();
                }
                break;
            case R.id.imvPlaylist:
                if (listener != null) {
                    listener.onPlaylistClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each method corresponds to exactly one button in the bar.
     */
    public interface PlayControlListener {
        void onModeClick();

        void onLeftClick();

        void onPlayPauseClick();

        void onRightClick();

        void onPlaylistClick();
    }
}
