/*
 * Guide dialog built on NewStandardDlg. The static show finds the outermost activity, inflates
 * this layout into its root container, attaches it, and then calls setData. setData stores the
 * texts and URL and runs init, which fills the views and binds the confirm click. That click
 * routes to actionUrl when possible, reports an analytics event, and dismisses. onShow rebuilds a
 * fresh instance from this one's stored fields.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;

/**
 * 开宝箱引导弹窗
 */
public class BoxOpenedGuideDlg extends NewStandardDlg {

    private String titleText;
    private String confirmText;
    private String actionUrl;

    private TextView titleView;
    private TextView confirmView;
    private ImageView decorationView;


    /**
     * init dereferences titleView, confirmView and decorationView, which only getView assigns, so
     * getView must have run before setData.
     */
    private void setData(String title, String confirm, String url) {
        titleText = title;
        confirmText = confirm;
        actionUrl = url;
        init();
    }

    /**
     * Returns silently for a null activity or a missing root container. A child activity is
     * swapped for its parent so the overlay attaches to the top-level window.
     */
    public static void show(Activity activity, String title, String confirm, String url) {
        if (null == activity) {
            return;
        }
        if (null != activity.getParent()) {
            activity = activity.getParent();
        }

        ViewGroup viewGroup = ViewUtils.getRootContainer(activity);
        if (null == viewGroup) {
            return;
        }

        BoxOpenedGuideDlg guideDlg = (BoxOpenedGuideDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_box_open_guide, viewGroup, false);
        // The view is attached before setData, so it is already in the hierarchy when its texts
        // are filled.
        viewGroup.addView(guideDlg);
        guideDlg.setData(title, confirm, url);
    }

    public BoxOpenedGuideDlg(@NonNull Context context) {
        super(context);
    }

    public BoxOpenedGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxOpenedGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates and attaches a new instance from this instance's stored title, confirm text and URL,
     * rather than re-adding this view.
     */
    @Override
    public void onShow(Activity activity) {
        show(activity, titleText, confirmText, actionUrl);
    }

    @Override
    public void getView() {
        titleView = findViewById(R.id.text_title);
        confirmView = findViewById(R.id.text_confirm);
        decorationView = findViewById(R.id.img_decoration);
    }

    private void init() {

        titleView.setText(titleText);
        confirmView.setText(confirmText);
        AppServices.getImageService().displayResourceHd(R.drawable.box_open_decoration, decorationView);
        confirmView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.track(view);
                Activity activity = ViewUtils.getActivity(BoxOpenedGuideDlg.this);
                // Routing needs a non-empty URL and an activity that BaseActivity.isActivityDead
                // reports as alive.
                if (!TextUtils.isEmpty(actionUrl) && !BaseActivity.isActivityDead(activity)) {
                    Router.getInstance().open(activity, actionUrl);
                }
                // The event is reported on every click, whether or not routing happened, and the
                // dialog is dismissed afterwards.
                UmengReporter.report(activity, "My_Collection", "开宝箱后升级VIP点击");
                dismiss();
            }
        });
    }
}
