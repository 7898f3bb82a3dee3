/*
 * Gives a view press feedback and holds its click until the feedback animation ends. The owning
 * view passes touches to handleTouch, and TouchTracker turns them into onDown, onUp and onCancel
 * calls. interactType picks the effect: 2 shrinks on press and bounces on release, and any other
 * value dims to 0.4 alpha and fades back. Both effects animate this helper's setScale or setAlpha,
 * which copy the value onto the target, and share one animator field.
 */
package com.alvevel.spelling.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.util.SoundPlayer;
import com.obvalia.utils.Logger;

public class InteractViewHelper implements TouchTracker.TouchCallback {
    final private View target;

    /**
     * Each start method cancels this first, so a new effect takes over from the old one instead of
     * running beside it.
     */
    private ObjectAnimator animator;
    private View.OnClickListener clickListener;
    private final TouchTracker gestureDetector;

    /**
     * Last values applied through the setters; each animation starts from these, so an interrupted
     * effect continues from where it stopped.
     */
    private float scale = 1.0f;
    private float alpha = 1.0f;

    /**
     * 2 selects the scale effect; any other value, including the default 1, selects the alpha
     * effect.
     */
    private int interactType = 1;

    private boolean soundEnabled = false;
    private boolean sqrtBounce = false;

    public InteractViewHelper(final View view) {
        target = view;
        gestureDetector = new TouchTracker(view.getContext(), this);
    }

    public void setInteractType(int interactType) {
        this.interactType = interactType;
    }

    /**
     * With no click listener the event is not consumed and no feedback runs.
     */
    public boolean handleTouch(MotionEvent event) {
        if (clickListener == null) {
            return false;
        }
        return gestureDetector.handleTouch(event);
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Goes from the current scale (0.8 after a finished shrink) through 1.2, 0.8, 1.1 and 0.9 to
     * rest at 1.0 in 500 ms; with sqrtBounce the peaks are about 1.095, 0.894, 1.049 and 0.949.
     */
    private void startBounceAnimation() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;

        if (sqrtBounce) {
            animator = ObjectAnimator.ofFloat(this, "scale",
                    scale,
                    (float)Math.sqrt(1.2f),
                    (float)Math.sqrt(0.8f),
                    (float)Math.sqrt(1.1f),
                    (float)Math.sqrt(0.9f),
                    1.0f);
        } else {
            animator = ObjectAnimator.ofFloat(this, "scale",
                    scale,
                    1.2f,
                    0.80f,
                    1.10f,
                    0.90f,
                    1.0f);
        }
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The click fires here, after the bounce. Animator.cancel also calls onAnimationEnd, so a
        // new press that cancels a running bounce dispatches its click at that moment.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dispatchClick();
            }

        });
        animator.start();
    }

    private void startShrinkAnimation() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        // Shrinks to 0.8 over 200 ms while pressed; no click is attached.
        animator = ObjectAnimator.ofFloat(this, "scale", scale, 0.8f);
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    private void startRestoreAnimation() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        // Cancel path for the scale effect: back to 1.0 over 200 ms without clicking.
        animator = ObjectAnimator.ofFloat(this, "scale", scale, 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    private void dimView() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        // Dims at once, and setAlpha stores 0.4, so the later fade starts from 0.4.
        this.setAlpha(0.4f);
    }

    private void fadeInAndClick() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        // Fades from the stored alpha to 1.0 in 100 ms, then clicks from the end listener; a
        // cancel of this animator also reaches that listener.
        animator = ObjectAnimator.ofFloat(this, "alpha", alpha, 1.0f);
        animator.setDuration(100);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchClick();
            }
        });
        animator.start();
    }

    private void fadeIn() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        animator = ObjectAnimator.ofFloat(this, "alpha", alpha, 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Keep
    public void setScale(final float scale) {
        this.scale = scale;
        target.setScaleX(scale);
        target.setScaleY(scale);
        ViewCompat.postInvalidateOnAnimation(target);
    }

    @Keep
    public void setAlpha(final float alpha) {
        this.alpha = alpha;
        target.setAlpha(alpha);
        ViewCompat.postInvalidateOnAnimation(target);
    }

    @Override
    public void onDown(MotionEvent event) {
        // The sound plays on press, and only when soundEnabled is true.
        if (soundEnabled) {
            SoundPlayer.play(target.getContext(), R.raw.tab_click);
        }
        if (interactType == 2) {
            startShrinkAnimation();
        } else {
            dimView();
        }
    }

    @Override
    public void onUp(MotionEvent event) {
        if (interactType == 2) {
            startBounceAnimation();
        } else {
            fadeInAndClick();
        }
    }

    @Override
    public void onCancel(MotionEvent event) {
        if (interactType == 2) {
            startRestoreAnimation();
        } else {
            fadeIn();
        }
    }

    private void dispatchClick() {
        if (clickListener != null) {
            Activity activity = ViewUtils.getActivity(target);
            // The listener is skipped when isActivityDead reports the target's activity dead; a
            // listener exception is logged, not rethrown.
            if (!BaseActivity.isActivityDead(activity)) {
                    try {
                        clickListener.onClick(target);
                    } catch (Exception e) {
                        Logger.error("trigger on click exception:" + e);
                    }
                }
            }
    }
}
