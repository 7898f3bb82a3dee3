/*
 * A full-window loading overlay with a frame animation and a message, attached to the activity's
 * decor view. show looks for an existing overlay by id and reuses it, or else inflates and adds
 * one, then fades it in from transparent over 300 ms. hide and touches fade it out, stop the
 * animation and remove it when the fade ends. The hiding flag links these steps: show clears it,
 * dismiss sets it, and dismiss acts only while it is clear, so repeated hides start only one fade.
 */
package com.alvevel.spelling.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvevel.spelling.R;

public class WavingProcessDialog extends RelativeLayout {

    private WavingImageView waveImage;
    private TextView messageView;

    /**
     * Starts true, so a dialog that show has not yet set up counts as hidden and dismiss ignores
     * it.
     */
    private boolean hiding = true;
    private boolean touchHide = true;

    public WavingProcessDialog(Context context) {
        super(context);
    }

    public WavingProcessDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WavingProcessDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WavingProcessDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static WavingProcessDialog show(Activity activity) {
        // Uses the app's loading string as the message.
        return show(activity, activity.getString(R.string.loading));
    }

    public static WavingProcessDialog show(Activity activity, String message) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout container = (FrameLayout) activity.getWindow().getDecorView();
        WavingProcessDialog dialog = (WavingProcessDialog) container.findViewById(R.id.viewWavingProcessDialog);
        if (dialog == null) {
            // A freshly inflated dialog already started its wave in onFinishInflate, so only the
            // reuse branch restarts it.
            dialog = (WavingProcessDialog) inflater.inflate(R.layout.view_waving_process_dialog, container, false);
            container.addView(dialog);
        } else if (dialog.hiding) {
            // A fade-out was in progress and stopped the wave, so start it again.
            dialog.startWave();
        }
        // Alpha is reset to 0 so the fade-in starts from transparent even when a reused dialog was
        // visible or mid-fade.
        dialog.setAlpha(0);
        dialog.setButtonText(message);
        dialog.setHiding(false);
        // The listener is cleared before alpha(1), which cancels a running fade-out and would
        // otherwise run its removal listener at once.
        dialog.animate().setListener(null)
                .alpha(1)
                .setDuration(300)
                .start();
        return dialog;
    }

    public static boolean hide(Activity activity) {
        boolean hidden = false;
        FrameLayout container = (FrameLayout) activity.getWindow().getDecorView();
        WavingProcessDialog dialog = (WavingProcessDialog) container.findViewById(R.id.viewWavingProcessDialog);
        if (dialog != null) {
            // Returns true whenever an overlay is found, even one that is already fading out.
            hidden = true;
            dialog.dismiss();
        }
        return hidden;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        waveImage = (WavingImageView) findViewById(R.id.imvWave);
        messageView = (TextView) findViewById(R.id.tvBtnText);
        // The wave starts as soon as the layout is inflated, before show makes the dialog visible.
        startWave();
    }

    private void startWave() {
        waveImage.startWave();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed so the content below gets none, whether or not it hides the
        // overlay.
        if (touchHide)
            dismiss();
        return true;
    }

    public void setOnTouchHide(boolean enable) {
        touchHide = enable;
    }

    private void setHiding(boolean hiding) {
        this.hiding = hiding;
    }

    private void setButtonText(String text) {
        this.messageView.setText(text);
    }

    private void dismiss() {
        if (!hiding) {
            hiding = true;
            waveImage.stopWave();
            animate().alpha(0)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ViewGroup parent = (ViewGroup) getParent();
                            if (parent != null) {
                                parent.removeView(WavingProcessDialog.this);
                            }
                        }
                    })
                    .start();
        }
    }
}
