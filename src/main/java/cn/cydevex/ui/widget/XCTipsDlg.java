/*
 * Shows a message in an overlay added to the root activity's container and identified by a fixed
 * id, so a second show while one is present does nothing. A down touch outside the inner frame
 * removes the overlay, and dismiss removes it on request and reports whether one was there. All
 * touches are consumed while it shows.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.res.AppResources;
import cn.cydevex.ui.ViewUtils;

public class XCTipsDlg extends FrameLayout {

    /**
     * Shows the message over the root activity, unless a tips dialog is showing already.
     */
    public static void show(Activity context, String message){
        context = ViewUtils.getRootActivity(context);
        if (findDlg(context) == null){
            // The new view is added without explicit layout params.
            ViewUtils.getRootContainer(context).addView(new XCTipsDlg(context, message));
        }
    }

    /**
     * Returns true only when a tips view was found and removed.
     */
    public static boolean dismiss(Activity context){
        boolean isShowing = false;
        context = ViewUtils.getRootActivity(context);
        final XCTipsDlg dlg = findDlg(context);
        if (dlg != null){
            isShowing = true;
            dlg.remove();
        }

        return isShowing;
    }

    private static XCTipsDlg findDlg(Activity context){
        ViewGroup rootView = ViewUtils.getRootContainer(context);
        // Returns null when the container is missing or holds no view with the tips id.
        return (XCTipsDlg)(rootView == null ? null : rootView.findViewById(AppResources.IdRes.viewTipsDlg));
    }

    private Activity activity;
    /**
     * The inner box whose on-screen bounds decide whether a touch counts as outside.
     */
    private View frame;
    private XCTipsDlg(Activity context, String message){
        super(context);
        activity = context;
        setId(AppResources.IdRes.viewTipsDlg);

        init(context, message);
    }

    private void remove(){
        ViewGroup rootView = ViewUtils.getRootContainer(activity);
        rootView.removeView(this);
    }

    private void init(Activity context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this frame as the root attaches the inflated layout to it.
        inflater.inflate(AppResources.LayoutRes.view_tips_dlg, this);
        frame = findViewById(AppResources.IdRes.dlgFrame);
        TextView tvMessage = (TextView) findViewById(AppResources.IdRes.tvMessage);
        tvMessage.setText(message);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Rect frame = new Rect();
            // A down touch is compared in raw coordinates with the inner frame's global visible
            // rect, and a touch outside it removes the overlay. Returning true for every event
            // blocks the views beneath.
            this.frame.getGlobalVisibleRect(frame);
            if (!frame.contains(x, y)) {
                remove();
            }
        }

        return true;
    }
}
