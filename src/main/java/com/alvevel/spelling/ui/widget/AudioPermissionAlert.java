/*
 * Full-window overlay asking the user about audio permission; its layout must hold alertDlgFrame,
 * btnConfirm and imvIcon. It removes itself and reports through DialogClickListener.onResult: true
 * for the confirm button, and false for other clicks, for taps outside the frame and when
 * dismissExisting closes it. It consumes every touch, so views underneath get none while it is
 * shown.
 */
package com.alvevel.spelling.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.obvalia.image.ImageUtils;

public class AudioPermissionAlert extends FrameLayout implements View.OnClickListener {
    private Button confirmButton;
    private View frame;
    /**
     * Gates whether a tap outside the frame dismisses the overlay.
     */
    private boolean cancelable = true;
    private DialogClickListener clickListener;

    public AudioPermissionAlert(Context context) {
        this(context, null);
    }

    public AudioPermissionAlert(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPermissionAlert(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The frame's on-screen rect decides in onTouchEvent whether a tap lands inside the
        // dialog.
        frame = this.findViewById(R.id.alertDlgFrame);

        confirmButton = (Button) findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        CornerImageView imvIcon = (CornerImageView) this.findViewById(R.id.imvIcon);
        imvIcon.setImageDrawable(ImageUtils.getDrawable(getContext(), R.drawable.audio_permission_alert));

        // Icon corners are 20dp, converted to pixels for the device density.
        int radius = AndroidUtils.dpToPx(20.0f, getContext());
        imvIcon.setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * Finds an attached overlay by its id in the decor view, which must be a FrameLayout. With
     * none found it returns false and makes no callback; otherwise it removes the overlay and
     * reports false, as if the user declined.
     */
    public static boolean dismissExisting(final Activity activity) {
        boolean dismissed = false;
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        AudioPermissionAlert alert = (AudioPermissionAlert) decorView.findViewById(R.id.viewAudioPermission);
        if (null != alert) {
            alert.removeFromParent();
            if (null != alert.clickListener){
                alert.clickListener.onResult(false);
            }
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Detaches only while VISIBLE; an invisible or gone overlay stays attached, yet callers still
     * report a result.
     */
    private void removeFromParent() {
        if (getVisibility() == VISIBLE) {
            ViewGroup parent = (ViewGroup) getParent();
            if (null != parent) {
                parent.removeView(this);
            }
        }
    }

    public void setOnAudioPermissionDialogClick(DialogClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface DialogClickListener {
        void onResult(boolean granted);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect dialogBounds = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            frame.getGlobalVisibleRect(dialogBounds);
            // Only ACTION_DOWN is checked, comparing raw coordinates with the frame's global
            // visible rect.
            if (!dialogBounds.contains(x, y)) {
                // Tapping outside the dialog will dismiss it
                if (cancelable){
                    removeFromParent();
                    if (null != clickListener){
                        clickListener.onResult(false);
                    }
                }
            }
        }
        // Returning true for every event keeps touches from reaching views underneath.
        return true;
    }

    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.trackClick(view);
        // Every view other than btnConfirm is treated as a decline.
        if (R.id.btnConfirm == view.getId()) {
            removeFromParent();
            if (null != clickListener){
                clickListener.onResult(true);
            }
        } else {
            removeFromParent();
            if (null != clickListener){
                clickListener.onResult(false);
            }
        }
    }
}
