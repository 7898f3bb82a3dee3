/*
 * Shows one audio uri as a row with a play/pause button, a seek bar and elapsed and total time
 * labels, all driven by the shared VoicePlayer singleton. setData binds the row to a uri. When the
 * player already holds that uri, it registers this view as a state listener and copies duration
 * and position. While playing, a Timer posts a message every 500 ms to progressHandler, which puts
 * the player position on the seek bar. Dragging the bar halts that polling and seeks on release. A
 * kIdle state or detaching from the window unregisters the listener, hides the row and cancels the
 * timer.
 */
package com.alvevel.spelling.util.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.web.PlayState;
import cn.cydevex.web.VoicePlayer;
import cn.cydevex.web.WebBridge2;
import cn.analytics.auto.track.click.ClickTracker;

import com.alvevel.spelling.R;
import com.alvevel.spelling.util.DurationFormatter;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音播放控制器
 * 左：开始与暂停，中间：进度条与已播放/总时长
 */
public class VoicePlayViewController extends LinearLayout implements
        WebBridge2.PlayerStateListener, VoiceTag {
    private ImageView controlButton;
    private TextView durationView;
    private TextView progressView;
    private SeekBar seekBar;
    /**
     * Per instance. setData replaces it with the duration in ms, after which
     * the bar runs in milliseconds: progress equals position, and the seek and progress maths
     * reduce to identity.
     */
    private int maxProgress = 100;

    /**
     * Non-null only while position polling runs. Every path that stops polling cancels and nulls
     * it, and startProgressTimer replaces any old one, so at most one timer per view is alive.
     */
    private Timer progressTimer;
    /**
     * Track length in ms read from the player. It stays 0 until setData or a kPlaying callback
     * fills it, and setProgress guards it against division by zero.
     */
    private int durationMs;
    /**
     * The uri this row stands for. It is compared with the player's current url to tell whether
     * the shared player holds this row's audio, and it is the key for listener registration.
     */
    private String uriTag;

    /**
     * Poll period in ms, used both as the first delay and as the repeat of the progress timer.
     */
    private final int updateInterval = 500;
    /**
     * Shared singleton fetched in initListeners. Several rows can use it, so the click handler and
     * setData compare its url with uriTag before acting on its state.
     */
    private VoicePlayer player;

    @SuppressLint("HandlerLeak")
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    int milliSecond = player.getCurrentPosition();
                    setProgress(milliSecond);
                    break;
            }
        }
    };

    public VoicePlayViewController(Context context) {
        super(context);
    }

    /**
     * Builds the child views first because initListeners attaches listeners to them.
     */
    public VoicePlayViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initListeners();
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so layout params are set by hand: full width and 66 dp tall.
        View root = inflater
                .inflate(R.layout.view_voice_play_control, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                AndroidUtils.dpToPx(66.0f, getContext()));
        root.setLayoutParams(layoutParams);
        this.controlButton = (ImageView) root
                .findViewById(R.id.imvController);

        this.durationView = (TextView) root
                .findViewById(R.id.tvDuration);
        this.progressView = (TextView) root
                .findViewById(R.id.tvProgress);
        this.seekBar = (SeekBar) root.findViewById(R.id.sbProgress);
        // Starts at 100 until a duration is known; onPlayerState and setData later rescale the bar
        // to milliseconds.
        this.seekBar.setMax(maxProgress);
        addView(root);
    }

    private void initListeners() {
        controlButton.setImageResource(R.drawable.bg_voice_play);
        this.player = VoicePlayer.getInstance();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @AutoClick
            public void onStopTrackingTouch(SeekBar seekBar) {
                ClickTracker.track(seekBar);
                startProgressTimer();
                UmengReporter.report(getContext(),"order_list","拖动录音");
                player.seekTo(durationMs * seekBar.getProgress()
                        / (maxProgress == 0 ? 1 : maxProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (null != progressTimer) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Treats progress as milliseconds, which holds once maxProgress equals the
                // duration. Runs for user drags and for timer-driven updates alike.
                progressView.setText(DurationFormatter.formatDuration(progress));
            }
        });
        controlButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.track(v);
                if (player.getState() == PlayState.kPlaying
                        && player.getUrl().equals(uriTag)) {
                    pausePlaying();
                } else {
                    startPlaying();
                }
            }
        });
    }


    @Override
    public void onPlayerState(PlayState state) {
        switch (state) {
            case kIdle:
                stopPlaying();
                break;
            case kPlaying:
                controlButton.setImageResource(R.drawable.bg_voice_stop);
                this.durationMs = player.getDuration();
                maxProgress = durationMs;
                seekBar.setMax(maxProgress);
                durationView.setText(DurationFormatter.formatDuration(durationMs));
                break;
            case kPause:
                controlButton.setImageResource(R.drawable.bg_voice_play);
                break;
            case kPreparing:
                break;
            default:
                break;
        }
    }


    public String getUriTag() {
        return uriTag;
    }

    /**
     * When the player holds this uri, the row registers and copies duration and position. Only the
     * playing case also shows the stop icon and restarts polling; preparing leaves the icon as it
     * is, and other states show play without polling. For another uri the row unregisters and
     * shows play.
     */
    public void setData(String uri) {
        this.uriTag = uri;
        Logger.info("mVoicePlayer.status() = " + player.getState());
        if (player.getState() == PlayState.kPlaying && player.getUrl().equals(uri)) {
            player.registerListener(uriTag, this);
            controlButton.setImageResource(R.drawable.bg_voice_stop);
            this.durationMs = player.getDuration();
            maxProgress = durationMs;
            seekBar.setMax(maxProgress);
            durationView.setText(DurationFormatter.formatDuration(durationMs));

            setProgress(player.getCurrentPosition());
            startProgressTimer();
        } else if (player.getState() == PlayState.kPreparing && player.getUrl().equals(uri)) {
            player.registerListener(uriTag, this);
            this.durationMs = player.getDuration();
            maxProgress = durationMs;
            seekBar.setMax(maxProgress);
            durationView.setText(DurationFormatter.formatDuration(durationMs));

            setProgress(player.getCurrentPosition());
        } else if (player.getUrl().equals(uri)) {
            player.registerListener(uriTag, this);
            controlButton.setImageResource(R.drawable.bg_voice_play);
            this.durationMs = player.getDuration();
            maxProgress = durationMs;
            seekBar.setMax(maxProgress);
            durationView.setText(DurationFormatter.formatDuration(durationMs));

            setProgress(player.getCurrentPosition());
        } else {
            player.unregisterListener(uriTag, this);
            controlButton.setImageResource(R.drawable.bg_voice_play);
        }
    }

    /**
     * Scales a player position onto the bar as maxProgress * ms / durationMs, e.g. 30000 * 12000 /
     * 30000 = 12000. When durationMs is 0 the divisor falls back to 1.
     */
    private void setProgress(int milliSeconds) {
        int progress = maxProgress * milliSeconds
                / (durationMs == 0 ? 1 : durationMs);
        this.seekBar.setProgress(progress);
    }

    /**
     * The task only posts a message, so all view work stays in progressHandler.
     */
    private void startProgressTimer() {
        if (null != progressTimer) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                progressHandler.sendEmptyMessage(1000);
            }
        };
        progressTimer.schedule(timerTask, updateInterval, updateInterval);
    }


    /**
     * Registers before play so state callbacks raised by play reach this row, then starts polling.
     */
    private void startPlaying() {
        player.registerListener(uriTag, this);
        player.play(getContext(), uriTag);
        startProgressTimer();
    }

    /**
     * Cancels polling so the bar holds the paused position; the listener stays registered for
     * later state changes.
     */
    private void pausePlaying() {
        player.pause();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Reached on a kIdle callback and on detach. It hides the whole row, not just the controls.
     */
    private void stopPlaying() {
        player.unregisterListener(uriTag, this);
        setVisibility(View.GONE);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlaying();
    }
}
