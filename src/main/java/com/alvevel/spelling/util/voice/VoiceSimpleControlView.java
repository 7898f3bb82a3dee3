/*
 * A play/pause button that shows the shared VoicePlayer's state for one audio URI and passes
 * player events on to an optional action listener. setData binds the URI and matches the icon or
 * spinner to the player's current state. It registers this view with the player only when the
 * player holds the same URL. A click pauses if this URI is playing and otherwise registers and
 * starts playback. onPlayerState then redraws the view and reports a VoicePlayAction. The view
 * unregisters itself when it is detached from the window.
 */
package com.alvevel.spelling.util.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.web.PlayState;
import cn.cydevex.web.VoicePlayer;
import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.R;

/**
 * 语音播放控件供外部View调用
 */
public class VoiceSimpleControlView extends FrameLayout implements WebBridge2.PlayerStateListener, VoiceTag{

    private ImageView controllerImage;
    private ImageView loadingImage;
    private final VoicePlayer voicePlayer;

    /**
     * Spinner animation: one full turn per second around the image centre at constant speed,
     * repeating until cleared.
     */
    private RotateAnimation rotateAnimation;

    private VoicePlayerActionListener playerActionListener;

    public VoiceSimpleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.voicePlayer = VoicePlayer.getInstance();
        initView(context);
    }

    /**
     * The URI this view controls. It is the key for listener registration with the player and
     * stays null until setData is called.
     */
    private String uriTag;

    private void initView(Context context) {
        // Inflated with no parent view, then added to this frame as its child.
        View containerView = LayoutInflater.from(context).inflate(R.layout.view_voice_control_simple, null);
        controllerImage = containerView.findViewById(R.id.imvController);
        loadingImage = containerView.findViewById(R.id.imvLoading);
        this.addView(containerView);
        initRotateAnimation();
        loadingImage.setVisibility(GONE);

        controllerImage.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.track(v);
                // Only a playing state for this same URI leads to a pause. Paused, idle, or a
                // different clip playing all lead to play, which passes this URI to the player.
                if (voicePlayer.getState() == PlayState.kPlaying && voicePlayer.getUrl().equals(uriTag)) {
                    stopPlay();
                } else {
                    play();
                }
            }
        });

        controllerImage.setImageResource(R.drawable.play_transparent);
    }

    private void initRotateAnimation() {
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void setData(String src) {
        this.uriTag = src;
        // A recycled view may still show another clip's spinner and hidden controller.
        loadingImage.clearAnimation();
        loadingImage.setVisibility(GONE);
        controllerImage.setVisibility(VISIBLE);
        // Each branch where the player's URL matches registers this view for updates. Playing
        // shows the pressed icon, preparing shows the spinner, and any other state shows the play
        // icon. A view bound to a different clip unregisters, so it stops receiving player events.
        if (voicePlayer.getState() == PlayState.kPlaying && voicePlayer.getUrl().equals(src)) {
            voicePlayer.registerListener(uriTag, this);
            controllerImage.setImageResource(R.drawable.play_transparent_pressed);
        } else if (voicePlayer.getState() == PlayState.kPreparing && voicePlayer.getUrl().equals(src)) {
            voicePlayer.registerListener(uriTag, this);
            controllerImage.setVisibility(INVISIBLE);
            loadingImage.setVisibility(VISIBLE);
            loadingImage.startAnimation(rotateAnimation);
        } else if (voicePlayer.getUrl().equals(src)) {
            voicePlayer.registerListener(uriTag, this);
            controllerImage.setImageResource(R.drawable.play_transparent);
        } else {
            voicePlayer.unregisterListener(uriTag, this);
            controllerImage.setImageResource(R.drawable.play_transparent);
        }
    }

    @Override
    public void onPlayerState(PlayState state) {
        // Every state first clears the spinner and shows the button, so only kPreparing has to
        // hide the button again.
        loadingImage.clearAnimation();
        controllerImage.setVisibility(VISIBLE);
        loadingImage.setVisibility(GONE);
        switch (state) {
            case kIdle : {
                controllerImage.setImageResource(R.drawable.play_transparent);
                if (null != playerActionListener) {
                    playerActionListener.onVoicePlayAction(this, VoicePlayAction.kStop);
                }
                break;
            }

            case kPreparing : {
                controllerImage.setVisibility(INVISIBLE);
                loadingImage.setVisibility(VISIBLE);
                loadingImage.startAnimation(rotateAnimation);
                break;
            }

            case kPlaying : {
                controllerImage.setImageResource(R.drawable.play_transparent_pressed);
                // Position 0 means playback has just begun and is reported as kStart; any other
                // position is reported as kContinue.
                if (voicePlayer.getCurrentPosition() == 0 && null != playerActionListener) {
                    playerActionListener.onVoicePlayAction(this, VoicePlayAction.kStart);
                } else {
                    if (null != playerActionListener)
                        playerActionListener.onVoicePlayAction(this, VoicePlayAction.kContinue);
                }
                break;
            }

            case kPause : {
                controllerImage.setImageResource(R.drawable.play_transparent);
                if (null != playerActionListener)
                    playerActionListener.onVoicePlayAction(this, VoicePlayAction.kPause);
                break;
            }

        }
    }

    public String getUriTag() {
        return uriTag;
    }

    private void play() {
        voicePlayer.registerListener(uriTag, this);
        voicePlayer.play(getContext(), uriTag);
    }

    private void stopPlay() {
        // The button's stop action pauses the shared player; it does not call a stop method.
        voicePlayer.pause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops this view from receiving player events once it leaves the window.
        voicePlayer.unregisterListener(uriTag, this);
    }

    public void setOnVoicePlayerActionListener(VoicePlayerActionListener listener) {
        this.playerActionListener = listener;
    }

    @Override
    public boolean performClick() {
        // A click on the container runs the inner button's handler, including its choice between
        // pause and play.
        return controllerImage.performClick();
    }

}
