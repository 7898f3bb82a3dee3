/*
 * Base for full-screen overlay dialogs that cover the screen with the dlg_bg colour, close on an
 * outside touch or a close icon, and fade out before removing themselves. Subclasses implement
 * onShow to put the view on screen and may override getView to find views after binding.
 * showInActivity first calls dismiss, which starts the fade, then runs onShow from a posted
 * runnable.
 */
package com.alvevel.spelling.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;

public abstract class NewStandardDlg extends ConstraintLayout {
    private boolean dismissOnTouch = true;
    /**
     * Set when an animated dismiss starts and cleared only by resetDismissing; while set, more
     * dismiss calls do nothing.
     */
    protected boolean dismissing;

    public NewStandardDlg(@NonNull Context context) {
        super(context);
        init();
    }

    public NewStandardDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewStandardDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dlg_bg));
    }

    public void showInActivity() {
        // This sets dismissing and starts a 300 ms fade; unless resetDismissing runs before the
        // fade ends, the end listener removes the view from any parent it then has.
        dismiss();
        post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ViewUtils.getActivity(NewStandardDlg.this);
                if (!BaseActivity.isActivityDead(activity)) {
                    onShow(activity);
                }
            }
        });
    }

    public abstract void onShow(Activity activity);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds subclass fields before getView runs, so getView can use them.
        ButterKnife.bind(this);
        ImageView img = findViewById(R.id.img_close);
        if (img != null) {
            img.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);

                    onCloseClick();
                }
            });
            img.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.icon_close_dlg));
        }
        View body = findViewById(R.id.vg_body);
        if (null != body) {
            if (!AndroidUtils.isPortrait(getContext())) {
                ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) body.getLayoutParams();
                // In landscape the percent width is divided by 1.6 and then 1.4, about 2.24 in
                // all: 0.8 becomes 0.5, then about 0.357.
                param.matchConstraintPercentWidth /= 1.6f;
                param.matchConstraintPercentWidth /= 1.4f;
            }
        }
        getView();
    }


    /**
     * Hook for subclasses, called last in onFinishInflate.
     */
    public void getView(){
    }

    public void setDimissOnTouch(boolean dimissOnTouch) {
        this.dismissOnTouch = dimissOnTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch reaching this view is consumed, so views beneath get none; with
        // dismissOnTouch each event calls dismiss, and the dismissing flag lets only the first
        // start a fade.
        if (dismissOnTouch) {
            dismiss();
        }
        return true;
    }

    public void dismiss() {
        dismissView(true);
    }

    protected void dismissView(boolean animation) {
        if (!dismissing) {
            if (animation) {
                dismissing = true;
                animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // If resetDismissing ran during the fade, the view stays attached and full
                        // alpha is restored instead of removal.
                        final ViewGroup vg = (ViewGroup) getParent();
                        if (vg != null) {
                            if (dismissing) {
                                vg.removeView(NewStandardDlg.this);
                            } else {
                                //reset alpha
                                setAlpha(1.0f);
                            }
                        }
                    }
                }).start();
            } else {
                // The non-animated path removes the view at once and leaves dismissing unchanged.
                final ViewGroup vg = (ViewGroup) getParent();
                if (null != vg) {
                    vg.removeView(NewStandardDlg.this);
                }
            }
        }
    }

    public boolean isDismissing() {
        return dismissing;
    }

    public void resetDismissing() {
        this.dismissing = false;
    }

    protected void onCloseClick() {
        dismiss();
    }
}
