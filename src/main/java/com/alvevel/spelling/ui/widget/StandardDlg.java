/*
 * An abstract dialog laid out full size with a dimmed background and vertically centered content.
 * After inflation it scales the width of the view with id body, wires an optional close button,
 * and only then calls the subclass's getView, so subclasses see a finished layout. Closing fades
 * the view out over 300 ms and removes it from its parent; a touch reaching the background starts
 * this unless setDimissOnTouch(false) was called.
 */
package com.alvevel.spelling.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;

public abstract class StandardDlg extends LinearLayout {

    public abstract void getView();

    public StandardDlg(@NonNull Context context) {
        super(context);
        init();
    }

    public StandardDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StandardDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dlg_bg));
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        adaptWidth(findViewById(R.id.body));
        ImageView vClose = (ImageView) findViewById(R.id.ivClose);
        if(vClose != null) {
            vClose.setOnClickListener(new OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    closeDialog();
                }
            });

            AppServices.getImageService().displayResource(R.drawable.icon_close_dlg, vClose);
        }

        getView();
    }

    private boolean dismissOnTouch = true;
    public void setDimissOnTouch(boolean enable) {
        dismissOnTouch = enable;
    }

    /**
     * Scales the layout width by the screen's shorter side in dp divided by 375, and by a further
     * 1.6 in landscape; for example a 300 px width on a 360 dp screen becomes 288 px in portrait
     * and 180 px in landscape. It expects a fixed pixel width in the layout params.
     */
    protected void adaptWidth(View v) {
        if (v == null) return;
        int minScreenSize = AndroidUtils.getMinScreenSize(getContext());
        int width = (int) AndroidUtils.pxToDp(minScreenSize, getContext());
        //按照375dp宽度标准缩放
        float ratio = width / 375.0f;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (AndroidUtils.isPortrait(AppController.instance().getApplication())) {
            params.width = (int) (params.width * ratio);
        } else {
            params.width = (int) (params.width * ratio / 1.6);
        }
        v.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch)
            dismiss();
        return true;
    }

    protected boolean dismissing;
    public void dismiss() {
        // dismissing is not cleared in this class, so once the fade has started, later calls do
        // nothing.
        if (!dismissing) {
            dismissing = true;
            animate().setDuration(300)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ViewGroup parent = (ViewGroup) getParent();
                            if (parent != null) {
                                parent.removeView(StandardDlg.this);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Subclasses can override this to run their own close steps; here it simply dismisses.
     */
    protected void closeDialog() {
        dismiss();
    }
}
