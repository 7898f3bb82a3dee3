/*
 * Spinner image that rotates itself from construction while visible and stops for good once
 * hidden. The rotation is cancelled on detach and restarted on reattach, unless hide has cleared
 * the animator.
 */
package com.alvevel.spelling.ui.widget;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class LoadingIndicator extends AppCompatImageView {
    private ObjectAnimator animator;

    public LoadingIndicator(Context context) {
        super(context);
        startIfVisible();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        startIfVisible();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startIfVisible();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        startIfVisible();
    }

    /**
     * Runs only during construction, so a view created INVISIBLE or GONE never starts spinning
     * through this class.
     */
    private void startIfVisible(){
        if( this.getVisibility() == VISIBLE ){
            startSpinning();
        }
    }

    private void startSpinning() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        this.setVisibility(VISIBLE);
        // One turn, 0 to 360 degrees, every 1000 ms at constant speed, repeating without end.
        animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }


    /**
     * INVISIBLE keeps the layout space; nulling the animator stops onAttachedToWindow from
     * restarting it.
     */
    public void hide(){
        if( animator != null ){
            animator.cancel();
        }
        animator = null;
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts, from 0 degrees, a spin that onDetachedFromWindow cancelled.
        if( animator != null && !animator.isRunning() ){
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if( animator != null ){
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

}
