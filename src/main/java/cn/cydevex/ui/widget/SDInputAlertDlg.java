/*
 * Shows a text-input prompt as an overlay on the activity's root container, following the same
 * add-and-remove-by-visibility pattern as SDAlertDlg. The caller constructs it and calls show. The
 * result arrives once through onInputResult: a confirm or cancel click passes the trimmed text,
 * and an outside tap or dismissCurrent passes false with null. Unlike the alert, there is no
 * static show helper, so replacing an existing prompt is up to the caller.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.res.AppResources;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;

public class SDInputAlertDlg extends FrameLayout implements View.OnClickListener {

    private ViewGroup rootView;
    private TextView titleView;
    private EditText inputView;
    private View frame;
    private boolean cancelOnOutsideTouch = true;

    public interface OnInputResultListener {
        void onInputResult(boolean confirm, String input);
    }

    private OnInputResultListener listener;


    public SDInputAlertDlg(int layoutId, String title, String hint, Activity activity,
                           OnInputResultListener listener) {
        super(activity);
        // Zero or a negative value selects the default layout. A custom layout must still contain
        // every id looked up below.
        if (layoutId <= 0) {
            layoutId = AppResources.LayoutRes.view_input_alert_dlg;
        }
        LayoutInflater.from(activity).inflate(layoutId, this);

        setId(AppResources.IdRes.view_input_alert_dlg);
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootView = ViewUtils.getRootContainer(activity);
        frame = findViewById(AppResources.IdRes.alertDlgFrame);
        titleView = (TextView)findViewById(AppResources.IdRes.title);
        inputView = (EditText)findViewById(AppResources.IdRes.etInput);

        findViewById(AppResources.IdRes.bnConfirm).setOnClickListener(this);
        findViewById(AppResources.IdRes.bnCancel).setOnClickListener(this);

        this.listener = listener;
        titleView.setText(title);
        // The hint argument becomes the initial text, prefilling the field. setHint sets the real
        // hint.
        inputView.setText(hint);
    }

    public static boolean dismissCurrent(Activity activity) {
        boolean dismiss = false;
        activity = ViewUtils.getRootActivity(activity);
        SDInputAlertDlg dlg = findCurrent(activity);
        if (null != dlg && dlg.isShowing()) {
            dismiss = true;
            // cancelOnOutsideTouch also gates this path. When it is false the method returns true
            // but leaves the prompt open and sends no callback.
            if (dlg.cancelOnOutsideTouch) {
                dlg.dismiss();
                if (null != dlg.listener) {
                    dlg.listener.onInputResult(false, null);
                }
            }
        }
        return dismiss;
    }

    public static SDInputAlertDlg findCurrent(Activity activity) {
        // Unlike dismissCurrent, this uses the activity exactly as passed, without mapping it
        // through getRootActivity.
        View rootView = ViewUtils.getRootContainer(activity);
        if (null == rootView) {
            return null;
        }
        return (SDInputAlertDlg) rootView.findViewById(AppResources.IdRes.view_input_alert_dlg);
    }

    public void setConfirmTip(String tip) {
        TextView bnConfirm = (TextView) findViewById(AppResources.IdRes.bnConfirm);
        bnConfirm.setText(tip);
    }

    public void setCancelTip(String tip) {
        TextView bnCancel = (TextView) findViewById(AppResources.IdRes.bnCancel);
        bnCancel.setText(tip);
    }

    public void setSingleLine(boolean single) {
        inputView.setSingleLine(single);
    }

    public void show() {
        // Checking visibility first avoids adding the view to the container a second time.
        if (getVisibility() != View.VISIBLE) {
            rootView.addView(this);
            setVisibility(View.VISIBLE);
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            rootView.removeView(this);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Even when outside taps are disabled the event is consumed, so views behind the overlay
        // never get touches.
        if (cancelOnOutsideTouch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Rect rect = new Rect();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    frame.getGlobalVisibleRect(rect);
                    if (!rect.contains(x, y)) {
                        dismiss();
                        if (null != listener) {
                            listener.onInputResult(false, null);
                        }
                    }
                    break;
            }
        }

        return true;
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.track(v);
        // With no listener set, clicks neither dismiss nor report, and the prompt stays open.
        if (null != listener) {
            dismiss();
            // The cancel button also receives the current trimmed text, and confirm with an empty
            // field passes an empty string.
            listener.onInputResult(v.getId() == AppResources.IdRes.bnConfirm, inputView.getText().toString().trim());
        }
    }

    public void setInputType(int type) {
        inputView.setInputType(type);
    }

    public void setHint(String hint) {
        inputView.setHint(hint);
    }
}
