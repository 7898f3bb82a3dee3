/*
 * Shows a male/female choice panel inside the activity's root container and reports the pick
 * through OnActionListener when confirm is tapped. show inflates the layout, attaches it, and then
 * calls setConfig, which finds the child views and preselects the side named in
 * SexChangeDlg.SexChangeConfig. Taps reach click through the binding class. The pick is kept in
 * the sex field (0 male, 1 female, -1 none) and is passed on as is, so confirming without a pick
 * reports -1.
 */
package com.alvevel.spelling.user;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.OnClick;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.statistics.UmengReporter;

public class SexChangeDlg extends NewStandardDlg {
    private View bodyView;
    private TextView maleText;
    private ImageView maleIcon;
    private ImageView femaleIcon;
    private TextView femaleText;
    // 0 男，1 女，-1 未选择
    private int sex = -1;
    private SexChangeConfig config = null;

    private OnActionListener onActionListener;

    public SexChangeDlg(@NonNull Context context) {
        super(context);
    }

    public SexChangeDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SexChangeDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns quietly for a dead activity or when no root container is found. An activity that has
     * a parent is replaced by that parent, so the panel is added to the parent's root container.
     */
    public static void show(Activity activity, OnActionListener onActionListener, SexChangeConfig config) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup vgActivity = ViewUtils.getRootContainer(activity);
        if (vgActivity != null) {
            // The cast requires the root element of R.layout.dlg_sex_change to be a SexChangeDlg.
            // Because attachToRoot is false, the view is added explicitly on the next line.
            SexChangeDlg sexChangeDlg = (SexChangeDlg) LayoutInflater.from(activity)
                    .inflate(R.layout.dlg_sex_change, vgActivity, false);
            vgActivity.addView(sexChangeDlg);
            sexChangeDlg.setDimissOnTouch(false);
            sexChangeDlg.setOnActionListener(onActionListener);
            sexChangeDlg.setConfig(config);
        }
    }

    /**
     * Must run after inflation, since it looks up child views. Both options are first reset to
     * unselected. A config sex of 0 or 1 then preselects that side, while any other value or a
     * null config leaves the sex field unchanged.
     */
    private void setConfig(SexChangeConfig config) {
        this.config = config;
        bodyView = findViewById(R.id.vg_body);
        maleText = (TextView) findViewById(R.id.tv_male);
        maleIcon = (ImageView) findViewById(R.id.imv_male);
        femaleIcon = (ImageView) findViewById(R.id.imv_female);
        femaleText = (TextView) findViewById(R.id.tv_female);

        AppServices.getImageService().displayResource(R.drawable.icon_male_normal, maleIcon);
        AppServices.getImageService().displayResource(R.drawable.icon_female_normal, femaleIcon);
        maleText.setSelected(false);
        femaleText.setSelected(false);
        if (config != null) {
            // Preselection goes through the same methods as a tap, so it also sends the same tap
            // report.
            if (config.sex == 0) {
                init();
            } else if (config.sex == 1) {
                selectFemale();
            }
        }

        // The body is sized as a share of its parent: 82% of the width in portrait, otherwise 50%
        // of the height. The cast requires the body's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bodyView.getLayoutParams();
        Context context = getContext();
        if (context != null && layoutParams != null) {
            if (AndroidUtils.isPortrait(context)) {
                layoutParams.matchConstraintPercentWidth = 0.82f;
            } else {
                layoutParams.matchConstraintPercentHeight = 0.5f;
            }
        }
    }

    @Override
    public void onShow(Activity activity) {
        // Calls show with the stored listener and config, which inflates a fresh panel into the
        // given activity rather than reusing this one.
        show(activity, onActionListener, config);
    }

    @OnClick
    public void click(View view) {
        Activity activity = ViewUtils.getActivity(this);
        // Taps are ignored once the hosting activity is dead.
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        switch (view.getId()) {
            case R.id.imv_male:
            case R.id.tv_male:
                init();
                break;
            case R.id.imv_female:
            case R.id.tv_female:
                selectFemale();
                break;
            // Confirm passes the current sex value, possibly -1, to the listener first and
            // dismisses afterwards.
            case R.id.tv_confirm:
                if (onActionListener != null) {
                    onActionListener.onSelected(sex);
                }
                dismiss();
            default:
                break;
        }
    }

    /**
     * Marks male as chosen: logs the tap, sets sex to 0, shows the selected male icon beside the
     * normal female icon, and selects only the male label.
     */
    private void init() {
        UmengReporter.report(AppController.instance().getApplication(), "Set_Page", "点击男生");
        sex = 0;
        AppServices.getImageService().displayResource(R.drawable.icon_male_selected, maleIcon);
        AppServices.getImageService().displayResource(R.drawable.icon_female_normal, femaleIcon);
        maleText.setSelected(true);
        femaleText.setSelected(false);
    }

    /**
     * Does the same as init for female, setting sex to 1 and swapping which icon and label appear
     * selected.
     */
    private void selectFemale() {
        UmengReporter.report(AppController.instance().getApplication(), "Set_Page", "点击女生");
        sex = 1;
        AppServices.getImageService().displayResource(R.drawable.icon_male_normal, maleIcon);
        AppServices.getImageService().displayResource(R.drawable.icon_female_selected, femaleIcon);
        maleText.setSelected(false);
        femaleText.setSelected(true);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onSelected(int sex);
    }

    public static class SexChangeConfig {
        /**
         * Input for show: 0 or 1 preselects that option, and the default -1 preselects nothing.
         */
        public int sex = -1;
    }
}
