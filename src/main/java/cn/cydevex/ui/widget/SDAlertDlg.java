/*
 * Shows an alert as an overlay view added to the activity's root container instead of as a Dialog
 * window. The static show methods look up any existing overlay by its fixed id, dismiss it, build
 * a new one, configure it and add it, so at most one overlay created through them is present.
 * Button clicks, outside taps and dismissCurrent all report through OnButtonClickListener. The
 * cancelable flag and the cancelOnOutsideTouch flag decide whether each of these also removes the
 * view. Visibility doubles as the showing state for showView, dismiss and isShowing.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.res.AppResources;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;

import com.obvalia.utils.Logger;

public class SDAlertDlg extends FrameLayout implements View.OnClickListener{

    private ViewGroup contentContainer;
    private TextView titleView;
    private TextView messageView;
    private ImageView titleIcon;
    private LinearLayout titleLayout;
    private CheckBox checkBox;
    private View alertFrame;

    /**
     * Controls only outside taps handled in onTouchEvent.
     */
    private boolean cancelOnOutsideTouch = true;

    public interface OnButtonClickListener {
        /**
         * The argument is true only when the confirm button was clicked. Cancel, an outside tap
         * and dismissCurrent all pass false.
         */
        public void onButtonClick(boolean left);
    }

    private OnButtonClickListener buttonListener;

    private OnBlankClickListener blankClickListener;

    /**
     * When false, button clicks and dismissCurrent still notify the listener but leave the overlay
     * on screen.
     */
    private boolean cancelable = true;

    public interface OnBlankClickListener {
        void onBlankClick();
    }

    public SDAlertDlg(Context context) {
        super(context);
    }

    public SDAlertDlg(CharSequence title, CharSequence message,
                      Activity activity, OnButtonClickListener listener){
        super(activity);
        LayoutInflater.from(activity).inflate(AppResources.LayoutRes.view_alert_dlg, this);

        // The fixed id is how findCurrent locates the overlay in the container later.
        setId(AppResources.IdRes.view_alert_dlg);
        // Starts GONE; showView adds the view only from GONE, so it cannot be added twice.
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Captured once; showView and dismiss add to and remove from this same container.
        contentContainer = ViewUtils.getRootContainer(activity);
        alertFrame = findViewById(AppResources.IdRes.alertDlgFrame);
        titleLayout = (LinearLayout) findViewById(AppResources.IdRes.vgTitle);
        titleView = (TextView) findViewById(AppResources.IdRes.title);
        messageView = (TextView) findViewById(AppResources.IdRes.textMessage);
        titleIcon = (ImageView) findViewById(AppResources.IdRes.imvTitleIcon);
        checkBox = (CheckBox) findViewById(AppResources.IdRes.checkBox);
        checkBox.setVisibility(View.GONE);
        // Lets links in the checkbox text receive clicks.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(AppResources.IdRes.bnConfirm).setOnClickListener(this);
        findViewById(AppResources.IdRes.bnCancel).setOnClickListener(this);

        buttonListener = listener;

        messageView.setText(message);
        // A null or empty title falls back to the default title string.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(getResources().getString(AppResources.StringRes.alert_dlg_default_title));
        }
    }

    public static SDAlertDlg show(CharSequence message, Activity context, OnButtonClickListener listener) {
        return showWithMessage(null, message, context, listener);
    }

    public static SDAlertDlg showWithMessage(CharSequence title, CharSequence message,
                                             Activity context, OnButtonClickListener listener) {
        Activity activity = ViewUtils.getRootActivity(context);
        SDAlertDlg alertDlg = null;

        // With no root container the error is logged and null is returned, so callers must handle
        // a null result.
        if (null == ViewUtils.getRootContainer(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
        } else {
            // The current overlay is removed before the new one is added, keeping a single view
            // with this id in the container.
            alertDlg = findCurrent(activity);
            if (null != alertDlg) {
                alertDlg.dismiss();
            }

            alertDlg = new SDAlertDlg(title, message, activity, listener);
            alertDlg.showView();
        }

        return alertDlg;
    }

    /**
     * 模态,不能cancel by touch outside
     * @param title               标题
     * @param message             消息
     * @param context             activity
     * @param onButtonClickListener 监听器
     */
    public static SDAlertDlg showNotCancelable(CharSequence title, CharSequence message, Activity context,
                                               OnButtonClickListener onButtonClickListener) {
        Activity activity = ViewUtils.getRootActivity(context);
        SDAlertDlg alertDlg = null;

        if (null == ViewUtils.getRootContainer(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
        } else {
            alertDlg = findCurrent(activity);
            if (null != alertDlg) {
                alertDlg.dismiss();
            }

            alertDlg = new SDAlertDlg(title, message, activity, onButtonClickListener);
            // All flags are set before showView. The result cannot be closed by an outside tap,
            // has no cancel button, and stays up after a button click.
            alertDlg.setCancelOnOutsideTouch(false);
            alertDlg.setShowCancel(false);
            alertDlg.setCanCancel(false);
            alertDlg.showView();
        }

        return alertDlg;
    }

    public static boolean dismissCurrent(Activity activity) {
        boolean dismiss = false;
        activity = ViewUtils.getRootActivity(activity);
        SDAlertDlg alertDlg = findCurrent(activity);
        // Returns true whenever a showing overlay exists, even when cancelable keeps it on screen.
        // The listener is still told false in that case.
        if (null != alertDlg && alertDlg.isShowing()) {
            dismiss = true;
            if (alertDlg.cancelable) {
                alertDlg.dismiss();
            }
            if (null != alertDlg.buttonListener) {
                alertDlg.buttonListener.onButtonClick(false);
            }
        }
        return dismiss;
    }

    private static SDAlertDlg findCurrent(Activity activity) {
        View view = ViewUtils.getRootContainer(ViewUtils.getRootActivity(activity));
        if (null == view) {
            return null;
        }
        // Returns the first view with this id in the container, or null if none is attached.
        return (SDAlertDlg) view.findViewById(AppResources.IdRes.view_alert_dlg);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colours the inflated root child rather than this FrameLayout.
        findViewById(AppResources.IdRes.alertDlgRoot).setBackgroundColor(color);
    }

    public void setCanCancel(boolean cancel) {
        cancelable = cancel;
    }

    public SDAlertDlg setConfirmText(String confirmText) {
        TextView bnConfirm = (TextView) findViewById(AppResources.IdRes.bnConfirm);
        bnConfirm.setText(confirmText);
        return this;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showView() {
        // Guards against calling addView on a view that already has a parent, which throws
        // IllegalStateException.
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            contentContainer.addView(this);
        }
    }

    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            contentContainer.removeView(this);
        }
    }

    public SDAlertDlg setShowCancel(boolean show) {
        // Only hiding is supported; passing true leaves the buttons as they are.
        if (!show) {
            findViewById(AppResources.IdRes.bnCancel).setVisibility(View.GONE);
            findViewById(AppResources.IdRes.viewButtonDivider).setVisibility(View.GONE);
        }

        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps touches from reaching the views behind the overlay.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Rect rect = new Rect();
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                alertFrame.getGlobalVisibleRect(rect);
                // The tap is compared in raw screen coordinates against the frame's on-screen
                // rectangle, so taps inside the frame never dismiss.
                if (!rect.contains(x, y) && cancelOnOutsideTouch) {
                    dismiss();
                    // A blank-click listener takes priority. The button listener gets false only
                    // when no blank listener is set.
                    if (null != blankClickListener) {
                        blankClickListener.onBlankClick();
                    } else {
                        if (null != buttonListener) {
                            buttonListener.onButtonClick(false);
                        }
                    }
                }
                break;
        }

        return true;
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.track(v);
        // With cancelable false the overlay stays, but the listener below is still called.
        if (cancelable) {
            dismiss();
        }
        if (null != buttonListener) {
            buttonListener.onButtonClick(v.getId() == AppResources.IdRes.bnConfirm);
        }
    }

    public SDAlertDlg setCancelOnOutsideTouch(boolean cancelOnOutsideTouch) {
        this.cancelOnOutsideTouch = cancelOnOutsideTouch;
        return this;
    }

    public void setBlankClickListener(OnBlankClickListener blankClickListener) {
        this.blankClickListener = blankClickListener;
    }
}
