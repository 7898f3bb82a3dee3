/*
 * A chat-style voice bubble for one URL on the shared VoicePlayer. Its layout is chosen from a
 * styled attribute: 2 inflates the right-side layout, and any other value the left. bindData sets
 * the URL, shows the duration, sizes the divider by duration and then brings the view into line
 * with the player: it registers when the player holds this URL and unregisters when it does not,
 * so a view rebound to a different URL stops getting the old callbacks. While the player is
 * playing, a handler loop swaps through three frame images every 200 ms. onPlayerState switches
 * between frames and spinner and tells an optional listener. Tapping the bubble stops this URL if
 * it is playing, and otherwise plays it.
 */
package com.alvevel.spelling.util.voice;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.util.DurationFormatter;

public class VoiceMessageView extends FrameLayout implements WebBridge2.PlayerStateListener, VoiceTag {

    /**
     * Read once from the styled attribute, defaulting to 1. In showFrame, 1 selects the left
     * frames and any other value the right frames.
     */
    private final int direction;
    private Context context;

    private View contentView;
    private TextView durationText;
    private ImageView statusIcon;
    private ImageView loadingView;
    private View dividerView;
    private Handler frameHandler;
    private RotateAnimation loadingAnimation;

    private String uriTag;

    private VoicePlayer audioPlayer;
    private VoicePlayerActionListener listener;
    private int frameIndex;
    private final int[] leftFrames = {
            R.drawable.voice_left_00,
            R.drawable.voice_left_01,
            R.drawable.voice_left_02,
    };
    private final int[] rightFrames = {
            R.drawable.voice_right_00,
            R.drawable.voice_right_01,
            R.drawable.voice_right_02,
    };

    public VoiceMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.VoiceMessageView, 0, 0);
        direction = a.getInteger(0, 1);
        a.recycle();
        audioPlayer = VoicePlayer.getInstance();
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // 加载布局
        if (direction == 2) {
            contentView = LayoutInflater.from(context).inflate(R.layout.view_voice_message_right, null);
        } else {
            contentView = LayoutInflater.from(context).inflate(R.layout.view_voice_message_left, null);
        }
        int height = AndroidUtils.dpToPx(40f, this.context);
        // The bubble wraps its content in width and is fixed at 40dp high.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        contentView.setLayoutParams(params);
        addView(contentView);
        durationText = (TextView) contentView.findViewById(R.id.tvDuration);
        statusIcon = (ImageView) contentView.findViewById(R.id.ivPlayStatus);
        loadingView = (ImageView) contentView.findViewById(R.id.ivLoading);
        dividerView = contentView.findViewById(R.id.viewDivider);

        // 加载动画
        initAnimation();
        loadingView.setVisibility(View.GONE);

        contentView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackViewClick(v);
                togglePlay();
            }
        });
    }

    private void initAnimation() {
        loadingAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
    }

    private void showFrame() {
        // Loads the current frame bitmap through the app's image service, choosing the array by
        // direction.
        statusIcon.setImageBitmap(AppServices.getImageService().loadResourceBitmap(context,
                direction == 1 ? leftFrames[frameIndex] : rightFrames[frameIndex]));
    }

    private void nextFrame() {
        // Cycles 0, 1, 2, 0 using the left array's length; both arrays hold three frames. The
        // Handler is created the first time it is needed.
        frameIndex = (frameIndex + 1) % leftFrames.length;
        showFrame();
        if (frameHandler == null) {
            frameHandler = new Handler();
        }
        frameHandler.postDelayed(frameRunnable, 200);
    }

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop goes on only while the shared player reports kPlaying. Any other state lets
            // it end after the current frame.
            if (PlayState.kPlaying == audioPlayer.getState()) {
                nextFrame();
            }
        }
    };

    public void bindData(String uriTag, int duration) {
        this.uriTag = uriTag;
        durationText.setText(DurationFormatter.formatShortDuration(duration));
        ViewGroup.LayoutParams lp = dividerView.getLayoutParams();
        // Width in dp is duration*2+20 capped at 171, e.g. 10 gives 40dp, 75 gives 170dp, and 76
        // or more gives 171dp.
        int width = AndroidUtils.dpToPx(Math.min(duration * 2 + 20, 171), AppController.instance().getApplication());
        if (lp == null) {
            // With no params yet, new ones are made with a height of 2 pixels.
            lp = new ViewGroup.LayoutParams(width, 2);
        } else {
            lp.width = width;
        }
        dividerView.setLayoutParams(lp);
        // Resets to the idle look: first frame, no spinner, frame loop cancelled. The branches
        // below restore any live state.
        frameIndex = 0;
        showFrame();
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        statusIcon.setVisibility(View.VISIBLE);
        if (frameHandler != null) {
            frameHandler.removeCallbacks(frameRunnable);
        }

        // Four cases: this URL playing registers and animates; this URL preparing registers and
        // shows the spinner; this URL in any other state just registers; any other URL
        // unregisters.
        if (audioPlayer.getState() == PlayState.kPlaying
                && audioPlayer.getUrl().equals(uriTag)) {
            audioPlayer.registerListener(this.uriTag, this);
            nextFrame();
        } else if (audioPlayer.getState() == PlayState.kPreparing
                && audioPlayer.getUrl().equals(uriTag)) {
            audioPlayer.registerListener(this.uriTag, this);
            statusIcon.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
        } else if (audioPlayer.getUrl().equals(uriTag)) {
            audioPlayer.registerListener(this.uriTag, this);
        } else {
            audioPlayer.unregisterListener(this.uriTag, this);
            if (frameHandler != null) {
                frameHandler.removeCallbacks(frameRunnable);
            }
        }
    }

    @Override
    public void onPlayerState(PlayState state) {
        // All indicators and the frame loop are cleared first, so each state begins from a blank
        // bubble.
        statusIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        frameIndex = 0;
        if (frameHandler != null) {
            frameHandler.removeCallbacks(frameRunnable);
        }
        switch (state) {
            case kIdle:
                // Only kIdle and a fresh kPlaying notify the listener. kPause just restores the
                // static first frame.
                if (listener != null) {
                    listener.onVoicePlayAction(this, VoicePlayAction.kStop);
                }
                statusIcon.setVisibility(View.VISIBLE);
                showFrame();
                break;
            case kPause:
                statusIcon.setVisibility(View.VISIBLE);
                showFrame();
                break;
            case kPreparing:
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(loadingAnimation);
                break;
            case kPlaying:
                statusIcon.setVisibility(View.VISIBLE);
                nextFrame();
                // kStart is reported only when playback begins at position 0. Resuming sends no
                // event.
                if (audioPlayer.getCurrentPosition() == 0) {
                    if(null != listener) {
                        listener.onVoicePlayAction(this, VoicePlayAction.kStart);
                    }
                }
                break;
            default:
                break;
        }
    }

    public String getUriTag() {
        return uriTag;
    }

    private void startPlay() {
        audioPlayer.registerListener(uriTag, this);
        audioPlayer.play(getContext(), uriTag);
    }

    public boolean isPlayingThis() {
        return audioPlayer.getState() == PlayState.kPlaying && audioPlayer.getUrl().equals(uriTag);
    }

    public void togglePlay() {
        if (isPlayingThis()) {
            // Tapping a playing bubble calls stop, not pause.
            audioPlayer.stop();
        } else {
            startPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters for every context, so the shared player keeps no reference to this view.
        audioPlayer.unregisterListener(uriTag, this);
        if (frameHandler != null) {
            frameHandler.removeCallbacks(frameRunnable);
        }
    }

    public void setOnVoicePlayerActionListener(VoicePlayerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        // Long clicks are forwarded to the inflated content view, which also owns the click
        // handler.
        contentView.setOnLongClickListener(listener);
    }
}
