/*
 * An audio control strip for one URL on the shared VoicePlayer: a play/pause button, a loading
 * spinner, elapsed and total time, a seek bar and a play count. Pressing play registers this view
 * for player state callbacks under its URL, starts playback and starts a Timer. Every 500 ms the
 * timer thread posts message 1000 to a Handler created with the view, which reads the player
 * position and moves the bar. onPlayerState swaps the button icon and spinner and reports start,
 * continue, pause or stop to an optional VoicePlayerActionListener. Dragging the bar suspends the
 * timer and seeks on release, and detaching unregisters the view and cancels the timer.
 */
package com.alvevel.spelling.util.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.web.PlayState;
import cn.cydevex.web.VoicePlayer;
import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.R;
import com.alvevel.spelling.util.DurationFormatter;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceControlView extends FrameLayout implements WebBridge2.PlayerStateListener, VoiceTag {
    /**
     * The seek bar runs from 0 to 100, so its value is a percentage of the duration.
     */
    private static int maxProgress = 100;

    private String uriTag;

    private ImageView playButton;
    private ImageView loadingView;
    private TextView progressText;
    private TextView durationText;
    private SeekBar progressBar;
    private TextView playCountText;

    private RotateAnimation loadingAnimation;
    private int duration;
    private Timer progressTimer;

    private VoicePlayerActionListener playerListener;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1000 is sent only by the progress timer, one per tick.
                case 1000: {
                    setProgress(VoicePlayer.getInstance().getCurrentPosition());
                    break;
                }
                default:
                    break;
            }
        }
    };

    public VoiceControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void setProgress(int progress) {
        // Multiplying before dividing keeps integer precision, e.g. duration 120 and position 30
        // give 100*30/120 = 25. Math.max guards against division by zero before setData has run.
        progressBar.setProgress(maxProgress * progress / Math.max(duration, 1));
    }

    private void initView(Context context) {
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.view_voice_control, null);
        // Fixes the strip height at 40dp whatever the layout file says.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(40f, getContext())));
        playCountText = (TextView) view.findViewById(R.id.tvListenCount);
        playButton = (ImageView) view.findViewById(R.id.imvController);
        loadingView = (ImageView) view.findViewById(R.id.imvLoading);
        durationText = (TextView) view.findViewById(R.id.tvTimeLength);
        progressText = (TextView) view.findViewById(R.id.tvProgress);
        progressBar = (SeekBar) view.findViewById(R.id.sbProgress);
        progressBar.setMax(maxProgress);
        addView(view);

        // 加载动画
        initAnimation();
        loadingView.setVisibility(View.GONE);

        // 绑定事件
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackViewClick(v);
                // Pauses only when the shared player is playing this view's own URL. In every
                // other case, including another URL playing, it calls play, which switches the
                // shared player to this URL.
                if (VoicePlayer.getInstance().getState() == PlayState.kPlaying
                        && VoicePlayer.getInstance().getUrl().equals(uriTag)) {
                    pause();
                } else {
                    play();
                }
            }
        });
        playButton.setImageResource(R.drawable.bg_voice_play);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the bar value back into time, e.g. 25 with duration 120 shows 30. It fires
                // for timer updates as well as drags, so the text follows playback.
                progressText.setText(DurationFormatter.formatDuration(progress * duration / maxProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timer during a drag so timer updates do not move the thumb under the
                // finger.
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }

            @Override
            @AutoClick
            public void onStopTrackingTouch(SeekBar seekBar) {
                ClickTracker.trackViewClick(seekBar);
                startProgressTimer();
                // Seeks to the same fraction of the duration, e.g. 50 of 100 with duration 120
                // seeks to 60.
                VoicePlayer.getInstance().seekTo(
                        progressBar.getProgress() * duration / maxProgress);
            }
        });
        playCountText.setVisibility(GONE);
    }

    private void initAnimation() {
        // One linear full turn per second, repeated forever, rotating about the view's center.
        loadingAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
    }

    private void startProgressTimer() {
        // Any earlier timer is cancelled first, so only one timer ever feeds the handler. The
        // first tick comes after 500 ms, then one every 500 ms.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1000);
            }
        }, 500, 500);
    }

    @Override
    public void onPlayerState(PlayState state) {
        // Every state starts from the same baseline: spinner hidden and stopped, button shown.
        // Only kPreparing brings the spinner back.
        loadingView.clearAnimation();
        playButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        switch (state) {
            case kPreparing:
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(loadingAnimation);
                break;
            case kPlaying:
                playButton.setImageResource(R.drawable.bg_voice_stop);
                // A position of 0 is taken as a fresh start. Any other position is reported as a
                // resume.
                if (VoicePlayer.getInstance().getCurrentPosition() == 0) {
                    if(null != playerListener) {
                        playerListener.onVoicePlayAction(this, VoicePlayAction.kStart);
                    }
                }else {
                    if(null != playerListener) {
                        playerListener.onVoicePlayAction(this, VoicePlayAction.kContinue);
                    }
                }
                break;
            case kPause:
                playButton.setImageResource(R.drawable.bg_voice_play);
                if(null != playerListener) {
                    playerListener.onVoicePlayAction(this, VoicePlayAction.kPause);
                }
                break;
            case kIdle:
                playButton.setImageResource(R.drawable.bg_voice_play);
                if(null != playerListener) {
                    playerListener.onVoicePlayAction(this, VoicePlayAction.kStop);
                }
                break;
            default:
                break;
        }
    }

    public String getUriTag() {
        return uriTag;
    }

    /**
     * Only stores the URL and the duration used for the seek math. Registration with the player
     * waits until play.
     */
    public void setData(String uriTag, int duration) {
        this.uriTag = uriTag;
        this.duration = duration;
        durationText.setText(DurationFormatter.formatDuration(duration));
    }

    private void play() {
        // Registering before play means the first state callbacks, such as kPreparing, reach this
        // view.
        VoicePlayer.getInstance().registerListener(uriTag, this);
        VoicePlayer.getInstance().play(getContext(), uriTag);
        startProgressTimer();
    }

    private void pause() {
        // The view stays registered, so the kPause callback still updates the icon. Only the timer
        // stops.
        VoicePlayer.getInstance().pause();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void stopPlayback() {
        // Drops callbacks and resets the icon but leaves the shared player running.
        VoicePlayer.getInstance().unregisterListener(uriTag, this);
        playButton.setImageResource(R.drawable.bg_voice_play);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void setPlayCount(int count) {
        // A count of zero or below hides the label.
        if (count > 0) {
            playCountText.setVisibility(VISIBLE);
            playCountText.setText(Integer.toString(count));
        } else {
            playCountText.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlayback();
    }

    public void setOnVoicePlayerActionListener(VoicePlayerActionListener listener) {
        playerListener = listener;
    }

}
