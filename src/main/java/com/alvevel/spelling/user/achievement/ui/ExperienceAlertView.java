/*
 * Shows a short-lived experience summary overlay on top of an activity's decor view, with a bubble
 * placed under an anchor view. The static entry points turn the anchor into a window point at its
 * horizontal center and bottom edge, inflate the layout, fill in the total and remaining counts,
 * set margins on the inner container, then add the view and fade it in. A touch anywhere on the
 * overlay, or a tap on the rule text, fades it out and removes it from its parent. Only the
 * rule-text tap notifies the DismissListener. The dismissing flag keeps repeated taps from
 * starting more than one fade-out.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.user.achievement.data.ExpInfo;

public class ExperienceAlertView extends FrameLayout {
    private TextView totalCountText;
    private TextView remainCountText;
    private TextView ruleText;
    private ViewGroup container;

    /**
     * Set once the fade-out starts and never reset, because the view is removed afterwards rather
     * than reused.
     */
    private boolean dismissing = false;

    /**
     * May be null; only the rule-text click reports to it, not a plain touch on the overlay.
     */
    private DismissListener listener;

    public ExperienceAlertView(Context context) {
        super(context);
    }

    public ExperienceAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExperienceAlertView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Same as showAnchoredToViewOffset, but without subtracting the status bar height.
     */
    public static void showAnchoredToView(Activity activity, ExpInfo info,
                                          DismissListener listener, View anchorView) {
        showAnchoredToViewOffset(activity, info, listener, anchorView, false);
    }

    public static void showAnchoredToViewOffset(Activity activity, ExpInfo info,
                                                DismissListener listener, View anchorView, boolean offsetStatusBar) {
        // Example: an anchor at window position (100, 200), 60 wide and 40 tall, gives x = 130 and
        // y = 240; with offsetStatusBar and a 50 px status bar, y becomes 190.
        int[] pos = new int[2];
        anchorView.getLocationInWindow(pos);
        int x = pos[0] + anchorView.getWidth() / 2;
        int y = pos[1];
        if (offsetStatusBar) {
            y -= AndroidUtils.getStatusBarHeight(activity);
        }
        y += anchorView.getHeight();
        showAtPoint(activity, info, listener, new Point(x, y));
    }

    private static void showAtPoint(Activity activity, ExpInfo info,
                                    DismissListener listener, Point point) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The decor view is the parent so that the overlay spans the whole window.
        ViewGroup rootLayout = (ViewGroup) activity.getWindow().getDecorView();
        // Inflated without attaching, so the decor view's layout params are applied but the view
        // joins the hierarchy only after it has been filled in.
        ExperienceAlertView view = (ExperienceAlertView) inflater.inflate(R.layout.view_alert_experience, rootLayout, false);

        // Starts fully transparent so that the alpha animation below fades it in over 400 ms.
        view.setAlpha(0);
        view.setListener(listener);
        view.setExperience(info);
        view.setTrianglePosition(point);

        rootLayout.addView(view);
        view.animate().alpha(1).setDuration(400).start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        totalCountText = (TextView) findViewById(R.id.tvTotalCount);
        remainCountText = (TextView) findViewById(R.id.tvRemainCount);
        ruleText = (TextView) findViewById(R.id.tvRule);
        container = (ViewGroup) findViewById(R.id.vgContainer);

        // Runs here because the child views exist only after inflation; setExperience and
        // setTrianglePosition rely on these lookups having been done.
        bindRuleClick();
    }

    private void bindRuleClick() {
        ruleText.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Starts the fade-out first, then notifies the listener if one was set.
                dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    private void setExperience(ExpInfo info) {
        totalCountText.setText(Long.toString(info.getTotal()));
        remainCountText.setText(Long.toString(info.getRemain()));
    }

    private void setTrianglePosition(Point point) {
        final Context context = getContext();
        int triangleSize = getResources().getDrawable(R.drawable.icon_triangle_top_white)
                .getIntrinsicWidth();

        // The right margin keeps the triangle under point.x by measuring from the screen's smaller
        // dimension; e.g. 1080 minus 900, minus 20 for a 40 px wide triangle, minus dpToPx(25) of,
        // say, 75 px gives 85.
        int rightMargin = AndroidUtils.getMinScreenSize(context) - point.x - triangleSize / 2 -
                AndroidUtils.dpToPx(25, context);
        // The top margin is the anchor's bottom edge, so the bubble hangs just below it.
        int topMargin = point.y;
        LayoutParams layoutParams = (LayoutParams) container.getLayoutParams();
        layoutParams.rightMargin = rightMargin;
        layoutParams.topMargin = topMargin;
        container.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so that nothing underneath receives it while the overlay is shown;
        // the touch starts the dismissal but does not call the listener.
        dismiss();
        return true;
    }

    private void dismiss() {
        if (dismissing) {
            return;
        }

        dismissing = true;
        // Removal waits until the 300 ms fade has ended, so during the fade the view stays
        // attached and keeps absorbing touches.
        animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) getParent()).removeView(ExperienceAlertView.this);
            }
        }).start();
    }

    private void setListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the rule-text tap that closes the overlay.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
