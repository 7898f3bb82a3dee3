/*
 * A compact voice button for one URL on the shared VoicePlayer, showing duration, play count, a
 * three-frame playing animation and a loading spinner. Tapping pauses the player when it is
 * playing this URL. Otherwise the view registers for state callbacks under the URL and plays it.
 * onPlayerState records the latest state for getStatus, shows the spinner or frames, restarts the
 * 200 ms frame loop while playing, and reports stop, pause, start or continue to an optional
 * listener. getTag is overridden to return the URL.
 */
package com.alvevel.spelling.util.voice;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.web.PlayState;
import cn.cydevex.web.VoicePlayer;
import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.util.DurationFormatter;

public class VoicePlayView extends FrameLayout implements WebBridge2.PlayerStateListener, VoiceTag {

    private Context context;

    private TextView durationText;
    private TextView playTimesText;
    private ImageView statusIcon;
    private ImageView loadingView;

    private RotateAnimation loadingAnimation;

    private Handler frameHandler;
    private int frameIndex;
    private final int[] frames = {
            R.drawable.voice_playing0,
            R.drawable.voice_playing1,
            R.drawable.voice_playing2,
    };
    private boolean loading = false;
    private String uriTag;
    private VoicePlayer audioPlayer;
    /**
     * Null until the first state callback arrives. After that it holds the most recent state
     * delivered to this view.
     */
    private PlayState status;

    private VoicePlayerActionListener listener;

    public VoicePlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioPlayer = VoicePlayer.getInstance();
        initView(context);
    }

    private void nextFrame() {
        // Advances through the three frames in a cycle and schedules the next one 200 ms later.
        // The Handler is created on first use.
        frameIndex = (frameIndex + 1) % frames.length;
        showFrame();
        if (frameHandler == null) {
            frameHandler = new Handler();
        }
        frameHandler.postDelayed(frameRunnable, 200);
    }

    private void initAnimation() {
        loadingAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
    }

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops animating once the shared player leaves kPlaying. onPlayerState also cancels
            // the loop on every change.
            if (PlayState.kPlaying == audioPlayer.getState()) {
                nextFrame();
            }
        }
    };

    private void initView(Context context) {
        this.context = context;
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.view_voice_play, null);
        // The button wraps its content in width and is fixed at 35dp high.
        int height = AndroidUtils.dpToPx(35f, this.context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        view.setLayoutParams(params);
        addView(view);
        durationText = (TextView) view.findViewById(R.id.tvDuration);
        playTimesText = (TextView) view.findViewById(R.id.tvPlayTimes);
        statusIcon = (ImageView) view.findViewById(R.id.ivPlayStatus);
        loadingView = (ImageView) view.findViewById(R.id.ivLoading);

        // 加载动画
        initAnimation();
        loadingView.setVisibility(View.GONE);

        // 绑定事件
        view.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackViewClick(v);
                // When this URL is playing, the tap pauses the shared player. Otherwise it takes
                // the player over for this URL.
                if (audioPlayer.getState() == PlayState.kPlaying
                        && audioPlayer.getUrl().equals(uriTag)) {
                    stopPlayback();
                } else {
                    startPlay();
                }
            }
        });
    }

    @Override
    public void onPlayerState(PlayState state) {
        statusIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        // Stored before the switch, so getStatus reflects this callback even for states the switch
        // ignores.
        status = state;
        frameIndex = 0;
        if (frameHandler != null) {
            frameHandler.removeCallbacks(frameRunnable);
        }
        switch (state) {
            case kIdle:
                loading = false;
                statusIcon.setVisibility(View.VISIBLE);
                showFrame();
                if (listener != null) {
                    listener.onVoicePlayAction(this, VoicePlayAction.kStop);
                }
                break;
            case kPause:
                loading = true;
                statusIcon.setVisibility(View.VISIBLE);
                showFrame();
                if (listener != null) {
                    listener.onVoicePlayAction(this, VoicePlayAction.kPause);
                }
                break;
            case kPreparing:
                loading = true;
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(loadingAnimation);
                break;
            case kPlaying:
                loading = true;
                statusIcon.setVisibility(View.VISIBLE);
                // Position 0 is reported as a fresh start and anything else as a resume. The
                // listener hears this before the frame loop starts.
                if (audioPlayer.getCurrentPosition() == 0) {
                    if (listener != null) {
                        listener.onVoicePlayAction(this, VoicePlayAction.kStart);
                    }
                } else {
                    if (listener != null) {
                        listener.onVoicePlayAction(this, VoicePlayAction.kContinue);
                    }
                }
                nextFrame();
                break;
            default:
                break;
        }
    }

    public String getUriTag() {
        return uriTag;
    }

    /**
     * Stores the URL without registering with the player. Registration happens on the first tap.
     */
    public void setData(String uriTag, int duration) {
        this.uriTag = uriTag;
        durationText.setText(DurationFormatter.formatDuration(duration));
    }

    private void showFrame() {
        statusIcon.setImageBitmap(AppServices.getImageService().loadResourceBitmap(context, frames[frameIndex]));
    }

    private void startPlay() {
        audioPlayer.registerListener(uriTag, this);
        audioPlayer.play(getContext(), uriTag);
    }

    private void stopPlayback() {
        audioPlayer.pause();
    }

    public void unregister() {
        // Public so an owner can drop this view's callbacks before it is detached, for example
        // before binding it to another URL.
        audioPlayer.unregisterListener(uriTag, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching unregisters and stops the frame loop. The shared player keeps playing.
        unregister();
        if (frameHandler != null) {
            frameHandler.removeCallbacks(frameRunnable);
        }
    }

    public void setOnVoicePlayerActionListener(VoicePlayerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTag() {
        return uriTag;
    }

    /**
     * @param times 播放次数
     */
    public void setPlayTimes(int times) {
        // Zero or a negative count shows "0". The play-count icon is set on every call.
        if (times <= 0) {
            playTimesText.setText("0");
        } else {
            playTimesText.setText("" + times);
        }
        playTimesText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_number, 0, 0, 0);
    }

    public PlayState getStatus() {
        return status;
    }

}
