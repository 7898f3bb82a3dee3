/*
 * A share picker view that show() inflates and adds to the activity's root container. The WeChat
 * moments, WeChat chat and QQ buttons each report a fixed item code to an OnShareItemListener and
 * then remove the view; cancel, and any touch that reaches the view itself, only remove it. show()
 * runs setTitle and setShareItem after inflation, because onFinishInflate is what binds the child
 * views they use.
 */
package com.alvevel.spelling.thirdpart.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.thirdpart.TencentShareManager;

/**
 * 分享对话框
 *
 */
public class ShareDlg extends FrameLayout {

    /**
     * Receives item codes: 2 for moments, 1 for chat and 5 for QQ.
     */
    public interface OnShareItemListener {
        void onSelected(int item);
    }

    private TextView titleView;
    public TextView circleButton;
    public TextView friendsButton;
    private TextView qqButton;
    private TextView cancelButton;
    private OnShareItemListener listener;

    public ShareDlg(Context context) {
        super(context);
    }

    public ShareDlg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null when the activity is dead or has no root container, so callers must check the
     * result. A child activity is swapped for its parent, so the view is attached to the parent's
     * root container.
     */
    public static ShareDlg show(Activity activity, String title, boolean showAddFav, OnShareItemListener listener) {
        ShareDlg dlg = null;
        if (!BaseActivity.isActivityDead(activity)) {
            if (activity.getParent() != null) {
                activity = activity.getParent();
            }
            ViewGroup containerView = ViewUtils.getRootContainer(activity);
            if (containerView != null) {
                // The layout's root element must be a ShareDlg for this cast. attachToRoot false
                // lets the container's layout params apply while leaving the attach to addView.
                dlg = (ShareDlg) LayoutInflater.from(activity)
                        .inflate(R.layout.dlg_share_view, containerView, false);
                containerView.addView(dlg);
                dlg.setTitle(title);
                dlg.setShareItem(showAddFav);
                dlg.setListener(listener);
            }
        }
        return dlg;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.text_title);
        circleButton = (TextView) findViewById(R.id.text_circle);
        friendsButton = (TextView) findViewById(R.id.text_friends);
        qqButton = (TextView) findViewById(R.id.text_qq);
        cancelButton = (TextView) findViewById(R.id.text_cancel);
    }

    /**
     * A null or empty title hides the title row.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * The click handlers read the listener field at click time, so show() setting the listener
     * after this call still takes effect.
     */
    public void setShareItem(boolean showAddFav) {

        cancelButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                dismiss();
            }
        });

        circleButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                if (null != listener) {
                    listener.onSelected(2);
                }
                dismiss();
            }
        });

        friendsButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                if (null != listener) {
                    listener.onSelected(1);
                }
                dismiss();
            }
        });

        // Without QQ support, the QQ button is hidden and gets no handler.
        if (TencentShareManager.isSupported(getContext())) {
            qqButton.setOnClickListener(new OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.track(v);
                    if (listener != null) {
                        listener.onSelected(5);
                    }
                    dismiss();
                }
            });
        } else {
            qqButton.setVisibility(GONE);
        }
    }

    private void setListener(OnShareItemListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when already detached, so calling it again after a button press has no effect.
     */
    private void dismiss() {
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Touches not consumed by a child button close the dialog. Returning true consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }
}
