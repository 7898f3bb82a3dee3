/*
 * Shows a full-screen treasure-box overlay that shakes until tapped, then plays an opening
 * animation and reveals a reward supplied by the caller. show finds or inflates the view in the
 * activity's root container, applies a Config and a type, and setupView starts the entrance. The
 * state moves to 1 while shaking, 2 after a tap hands control to the BoxClickListener, 3 when
 * setReward starts the opening, and 5 once the reward is shown. A looping shake sound runs
 * alongside the swing and is stopped on tap, in stopShaking, on detach, and when its play callback
 * finds the shaking over. dismiss removes the view and cancels its animators, and each detach
 * posts a dismiss event on the default EventBus.
 */
package com.alvevel.spelling.user.achievement.ui;

import de.greenrobot.event.EventBus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.RichTextHelper;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.LoadingIndicator;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.util.SoundPlayer;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;

public class ExpOpenBoxView extends RelativeLayout {

    private ImageView closeBox;
    private ImageView openBox;
    private TextView shareText;
    private View resultView;
    private ImageView pieceImage;
    private TextView descText;
    private Button okButton;
    private ImageView closeButton;
    private ImageView iconImage;
    private LoadingIndicator loadingIndicator;
    private BoxClickListener boxClickListener;
    /**
     * Starts as a default Config with both flags off. show replaces it through setmConfig.
     */
    private Config config;

    /**
     * A value of 2 selects the big box drawables; any other value selects the small ones.
     */
    private int type;
    // 1: box shaking, 2: box clicked, 3: opening, 5: reward shown
    private int state;
    private String imageUrl;
    private String rewardDesc;

    /**
     * Play id of the looping shake sound, or null when none is playing.
     */
    private Integer soundId;

    private AnimatorSet openAnimator;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator pulseX;
    private ObjectAnimator pulseY;

    /**
     * Set when the view leaves its window and never cleared. The sound callback reads it.
     */
    private boolean detached = false;

    public ExpOpenBoxView(@NonNull Context context) {
        super(context);
        config = new Config();
    }

    public ExpOpenBoxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        config = new Config();
    }

    public ExpOpenBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config = new Config();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExpOpenBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        config = new Config();
    }

    private void playEntranceAnimation() {
        // Stopping first matters when show reuses a view already on screen, so no earlier swing or
        // sound is left running.
        stopShaking();
        openAnimator = new AnimatorSet();
        openAnimator.setInterpolator(new LinearInterpolator());
        // The box and the share text grow from 0 to 1.2 and fade in over 400 ms. At 400 ms the box
        // bounces through 1.2, 0.8, 1.1 and 1 over 600 ms, so the whole set ends at 1000 ms.
        Animator scaleX = ObjectAnimator.ofFloat(closeBox, "scaleX", 0, 1.2f);
        Animator scaleY = ObjectAnimator.ofFloat(closeBox, "scaleY", 0, 1.2f);
        Animator alpha = ObjectAnimator.ofFloat(closeBox, "alpha", 0, 1);
        scaleX.setDuration(400);
        scaleY.setDuration(400);
        alpha.setDuration(400);

        Animator shareScaleX = ObjectAnimator.ofFloat(shareText, "scaleX", 0, 1.2f);
        Animator shareScaleY = ObjectAnimator.ofFloat(shareText, "scaleY", 0, 1.2f);
        Animator shareAlpha = ObjectAnimator.ofFloat(shareText, "alpha", 0, 1);
        shareScaleX.setDuration(400);
        shareScaleY.setDuration(400);
        shareAlpha.setDuration(400);

        Animator bounceScaleX = ObjectAnimator.ofFloat(closeBox, "scaleX", 1.2f, 0.8f, 1.1f, 1);
        Animator bounceScaleY = ObjectAnimator.ofFloat(closeBox, "scaleY", 1.2f, 0.8f, 1.1f, 1);
        bounceScaleX.setDuration(600).setStartDelay(400);
        bounceScaleY.setDuration(600).setStartDelay(400);
        openAnimator.playTogether(scaleX, scaleY, shareScaleX, shareScaleY, alpha, shareAlpha, bounceScaleX, bounceScaleY);

        // Swings to ±6 degrees three times per 720 ms cycle and repeats until cancelled. Because
        // of its own 400 ms delay, the first swing begins 400 ms after the entrance set ends.
        rotateAnimator = ObjectAnimator.ofFloat(closeBox, "rotation",
                0, 6, -6, 6, -6, 6, -6, 0);
        rotateAnimator.setDuration(720).setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setStartDelay(400);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the box back upright, since a cancel can stop the swing mid-tilt.
                closeBox.setRotation(0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                SoundPlayer.play(getContext(), R.raw.box_shake, -1, new SoundPlayer.SoundCallback() {
                    @Override
                    public void onPlayed(int playId) {
                        soundId = playId;
                        // Stop the looping sound if the view is already gone or the box was clicked.
                        if ((getContext() instanceof Activity && BaseActivity.isActivityDead((Activity) getContext())) || state != 1 || detached) {
                            if (soundId != null) {
                                SoundPlayer.stop(soundId);
                                soundId = null;
                            }
                        }
                    }
                });
            }
        });
        openAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The swing starts only if the box was not tapped during the entrance.
                if (state == 1) {
                    rotateAnimator.start();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // State 1 is set when the entrance begins, so the box accepts taps from its first
                // frame.
                state = 1;
            }
        });
        openAnimator.start();
    }

    /**
     * Returns the shown view so the caller can attach listeners and later pass the reward to
     * setReward.
     */
    public static ExpOpenBoxView show(Activity activity, int type, Config config) {
        ExpOpenBoxView expOpenBoxView = null;
        if (!BaseActivity.isActivityDead(activity)) {
            // An embedded activity hands over to its parent, so the overlay covers the parent's
            // whole window.
            if (activity.getParent() != null) {
                activity = activity.getParent();
            }
            LayoutInflater inflater = LayoutInflater.from(activity);
            ViewGroup rootView = ViewUtils.getRootContainer(activity);
            if (rootView != null) {
                // An existing overlay is reused, so its config, type and animations are reset
                // rather than a second box being stacked on top.
                if (rootView.findViewById(R.id.exp_open_box) != null) {
                    expOpenBoxView = (ExpOpenBoxView) rootView.findViewById(R.id.exp_open_box);
                } else {
                    expOpenBoxView = (ExpOpenBoxView) inflater.inflate(R.layout.exp_open_box, rootView, false);
                    rootView.addView(expOpenBoxView);
                }
                expOpenBoxView.setmConfig(config);
                expOpenBoxView.setType(type);
                expOpenBoxView.setupView();
            }
        }

        // Returns null when the activity is dead or has no root container.
        return expOpenBoxView;
    }

    public static boolean isShowing(Activity activity) {
        // Unlike show, this checks neither for a dead activity nor for a parent activity.
        return activity.findViewById(R.id.exp_open_box) != null;
    }

    public Config getmConfig() {
        return config;
    }

    public void setmConfig(Config config) {
        this.config = config;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOnBoxClickListener(BoxClickListener onBoxClickListener) {
        boxClickListener = onBoxClickListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        resultView = findViewById(R.id.vgResult);
        closeBox = (ImageView) findViewById(R.id.ivBoxClose);
        openBox = (ImageView) findViewById(R.id.ivBoxOpen);
        pieceImage = (ImageView) findViewById(R.id.ivPiece);
        descText = (TextView) findViewById(R.id.tvDesc);
        okButton = (Button) findViewById(R.id.btnOk);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        iconImage = (ImageView) findViewById(R.id.ivIcon);
        loadingIndicator = (LoadingIndicator) findViewById(R.id.ivLoading);
        shareText = (TextView) findViewById(R.id.txshare);
    }

    public void setupView() {
        // The share text and click handlers are set before the entrance starts, so the box can
        // take taps as soon as the state turns 1. The icons load after the animation has begun.
        updateShareText();
        bindClicks();
        playEntranceAnimation();
        loadIcons();
    }

    private void updateShareText() {
        if (config != null) {
            // With no config, the share text keeps its current visibility and text. An empty
            // shareText keeps the text from the layout.
            shareText.setVisibility(config.shareVisible ? VISIBLE : GONE);
            if (!TextUtils.isEmpty(config.shareText)) {
                shareText.setText(config.shareText);
            }
        }
    }

    private void loadIcons() {
        AppServices.getImageService().displayResourceScaled(type == 2 ? R.drawable.big_box_close
                : R.drawable.box_close, closeBox);
        AppServices.getImageService().displayResourceScaled(type == 2 ? R.drawable.big_box_open
                : R.drawable.box_open, openBox);
        AppServices.getImageService().displayResourceScaled(R.drawable.little_fish, iconImage);
        AppServices.getImageService().displayResourceScaled(R.drawable.btn_close, closeButton);
    }

    private void bindClicks() {
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.trackClick(view);
                dismiss();
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                dismiss();
            }
        });
        OnClickListener clickOpenListener = new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Taps count only while the box is shaking and a listener is set. Moving to state
                // 2 at once stops a second tap from calling the listener again.
                if (state == 1 && boxClickListener != null) {
                    state = 2;

                    if (soundId != null) {
                        SoundPlayer.stop(soundId);
                        soundId = null;
                    }
                    boxClickListener.onBoxClick();
                    showResult();
                    UmengReporter.report(getContext(), "My_Collection", "分享开宝箱");
                }
            }
        };
        closeBox.setOnClickListener(clickOpenListener);
        shareText.setOnClickListener(clickOpenListener);

        setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Background taps close the overlay only when the config asks for it. Taps on
                // children that have their own handlers never reach this one.
                if (config.dismissOnTap) {
                    dismiss();
                }
            }
        });
    }

    private void showResult() {
        // These cancels keep their listeners. The entrance end handler now sees state 2 and does
        // not restart the swing, and the swing end handler resets the tilt.
        openAnimator.cancel();
        rotateAnimator.cancel();
        if (config.shareVisible) {
            // When sharing is shown, the pulse waits 1000 ms and is skipped if the overlay was
            // removed in the meantime.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getParent() != null) {
                        startPulse();
                    }
                }
            }, 1000);
        } else {
            startPulse();
        }
    }

    private void startPulse() {
        // The box scales between 0.9 and 1.2 every 400 ms until playOpenAnimation or dismiss
        // cancels it.
        pulseX = ObjectAnimator.ofFloat(closeBox, "scaleX", new float[]{0.9f, 1.2f, 0.9f});
        pulseY = ObjectAnimator.ofFloat(closeBox, "scaleY", new float[]{0.9f, 1.2f, 0.9f});
        pulseX.setDuration(400).setRepeatCount(ObjectAnimator.INFINITE);
        pulseY.setDuration(400).setRepeatCount(ObjectAnimator.INFINITE);
        pulseX.start();
        pulseY.start();
    }

    public void setReward(String imageUrl, String rewardDesc) {
        this.imageUrl = imageUrl;
        this.rewardDesc = rewardDesc;
        // Nothing here checks the current state, so the opening runs from whatever state the view
        // is in.
        state = 3;
        stopShaking();

        playOpenAnimation();
    }

    /**
     * Stops the entrance, the swing and its looping sound. Listeners go before each cancel: a
     * cancel within the swing's start delay would fire onAnimationStart and start the sound again.
     */
    private void stopShaking() {
        if (openAnimator != null) {
            openAnimator.removeAllListeners();
            openAnimator.cancel();
        }
        if (rotateAnimator != null) {
            rotateAnimator.removeAllListeners();
            rotateAnimator.cancel();
            closeBox.setRotation(0);
        }
        if (soundId != null) {
            SoundPlayer.stop(soundId);
            soundId = null;
        }
    }

    private void playOpenAnimation() {
        shareText.setVisibility(GONE);
        // The pulse cancel is posted rather than run at once, and it applies only when both pulse
        // animators exist.
        post(new Runnable() {
            @Override
            public void run() {
                if (pulseX != null && pulseY != null) {
                    pulseY.cancel();
                    pulseX.cancel();
                }
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(openBox, "scaleX", new float[]{1.1f, 1.2f, 1f});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(openBox, "scaleY", new float[]{1.1f, 1.2f, 1f});
        scaleX.setDuration(300);
        scaleY.setDuration(300);
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(openBox, "scaleX", new float[]{1f, 0.8f});
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(openBox, "scaleY", new float[]{1f, 0.8f});
        scaleX1.setDuration(200).setStartDelay(200);
        scaleY1.setDuration(200).setStartDelay(200);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(closeBox, "alpha", new float[]{1, 0});
        alpha.setDuration(200).setStartDelay(200);
        animatorSet.playTogether(scaleX, scaleY, scaleX1, scaleY1, alpha);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                showReward();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                SoundPlayer.play(getContext(), R.raw.box_get);
            }
        });

        // Only this animator carries the listener, so the sound, the swap from the closed box to
        // the open box, and the showReward call each happen once. showReward runs 250 ms after the
        // start.
        ObjectAnimator openScaleX = ObjectAnimator.ofFloat(openBox, "scaleX", new float[]{0.9f, 1.1f});
        ObjectAnimator openScaleY = ObjectAnimator.ofFloat(openBox, "scaleY", new float[]{0.9f, 1.1f});
        openScaleX.setDuration(250);
        openScaleY.setDuration(250);
        openScaleX.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                showReward();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                SoundPlayer.play(getContext(), R.raw.box_get);
                closeBox.setVisibility(View.GONE);
                openBox.setVisibility(View.VISIBLE);
            }
        });
        openScaleX.start();
        openScaleY.start();
    }

    private void showReward() {
        openBox.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        iconImage.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);

        // The loading indicator hides when the load finishes, whether or not it succeeded. The 20
        // dp value is converted to pixels for the current screen.
        AppServices.getImageService().displayImageWithPlaceholder(imageUrl, pieceImage, AndroidUtils.dpToPx(20.0f, getContext()), new ImageService.LoadCallback() {

            @Override
            public void onLoadComplete(boolean b, Bitmap bitmap, String s) {
                loadingIndicator.hide();
            }
        });
        // The description is rendered as HTML, so markup in rewardDesc shows as formatting.
        RichTextHelper.setHtmlText(descText, rewardDesc);
        state = 5;
    }

    public void dismiss() {
        // Removing the view triggers onDetachedFromWindow, which stops the sound and posts the
        // dismiss event.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (openAnimator != null) {
            // Listeners are removed before each cancel, so the entrance end handler cannot restart
            // the swing after removal.
            openAnimator.removeAllListeners();
            openAnimator.cancel();
        }
        if (rotateAnimator != null) {
            rotateAnimator.removeAllListeners();
            rotateAnimator.cancel();
        }
        if (pulseX != null) {
            pulseX.removeAllListeners();
            pulseX.cancel();
        }
        if (pulseY != null) {
            pulseY.removeAllListeners();
            pulseY.cancel();
        }

        // The listener is told on every call, including a call made after the view has already
        // been removed.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void setOnDismissListener(DismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Pauses the shake sound while the window is hidden and resumes it when the window is
        // shown again.
        if (soundId != null) {
            if (visibility == VISIBLE) {
                SoundPlayer.resume(soundId.intValue());
            } else {
                SoundPlayer.pause(soundId);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (soundId != null) {
            SoundPlayer.stop(soundId);
            soundId = null;
        }
        detached = true;
        // Posted on every detach, whether or not dismiss caused it.
        EventBus.getDefault().post(new EnumHolder(AchievementManager.ExpEventType.AdwardDismiss));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // bindClicks sets a click listener, so the view is clickable and the default handling
        // consumes touches instead of passing them to views beneath.
        return super.onTouchEvent(event);
    }

    /**
     * Holds the options read by updateShareText, showResult and the background tap. Both flags
     * default to false, and a null shareText keeps the layout's text.
     */
    public static class Config {

        public boolean shareVisible = false;
        public boolean dismissOnTap = false;
        public String shareText;

        public Config(boolean visible) {
            shareVisible = visible;
        }

        public Config() {
        }
    }

    public interface BoxClickListener {

        /**
         * Called once per shaking phase, when the box or the share text is first tapped.
         */
        public void onBoxClick();
    }

    private DismissListener dismissListener;

    /**
     * Notified by each dismiss call after the view is removed and its animators are cancelled.
     */
    public interface DismissListener {

        public void onDismiss();
    }
}
