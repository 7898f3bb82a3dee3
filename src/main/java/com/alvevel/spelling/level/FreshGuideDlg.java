/*
 * Shows a one-time guide overlay inside an activity's root container. showGuide first checks that
 * the activity is alive and finds its container. shouldShow then asks whether this guide type was
 * already seen for the current account, recording it as seen on the first ask, and skips users
 * whose level is above zero. The dialog is then inflated, added and filled by bindGuide. The
 * confirm button reports an analytics event chosen by guide type and dismisses. The overridden
 * dismiss then calls the caller's listener.
 */
package com.alvevel.spelling.level;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.alvevel.spelling.user.UserInfoManager;
import com.obvalia.statistics.UmengReporter;

//新手引导
public class FreshGuideDlg extends NewStandardDlg {

    @BindView(R.id.img_bg)
    ImageView imgBg;
    @BindView(R.id.text_guide)
    TextView textGuide;
    @BindView(R.id.text_confirm)
    TextView textConfirm;

    /**
     * These four fields are filled by bindGuide so that onShow can call showGuide again with the
     * same values.
     */
    private int guideType;
    private String guideText;
    private int imageResId;
    private OnConfirmListener confirmListener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Returns quietly if the activity is dead, has no root container, or the guide should not be
     * shown.
     */
    public static void showGuide(Activity activity, int imageId, String guideText, int guideType,
                                 OnConfirmListener confirmListener) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        // For an activity hosted inside a parent, the parent's root is used, so the overlay covers
        // the whole screen.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup parent = ViewUtils.getRootContainer(activity);
        if (null == parent) {
            return;
        }
        // This check runs last because it writes the shown flag; an early return for a dead
        // activity or a missing container leaves the guide unconsumed.
        if (!FreshGuideDlg.shouldShow(guideType)) {
            return;
        }

        // The cast requires the layout's root element to be a FreshGuideDlg; it is inflated
        // unattached and then added explicitly.
        FreshGuideDlg dlg = (FreshGuideDlg) LayoutInflater.from(activity).inflate(R.layout.dlg_fresh_guide,
                parent, false);
        parent.addView(dlg);
        // Binding happens after the view is in the container.
        dlg.bindGuide(imageId, guideText, guideType, confirmListener);
    }

    public FreshGuideDlg(@NonNull Context context) {
        super(context);
    }

    public FreshGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FreshGuideDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onShow(@NonNull Activity activity) {
        // Re-entering showGuide runs every check again, including the shown flag that the first
        // call already set for this type and account.
        FreshGuideDlg.showGuide(activity, imageResId, guideText, guideType, confirmListener);
    }

    public void bindGuide(int imageId, String guideText, int guideType, OnConfirmListener confirmListener) {
        this.guideType = guideType;
        this.guideText = guideText;
        this.imageResId = imageId;
        this.confirmListener = confirmListener;

        textGuide.setText(guideText);
        Bitmap bigBitmap = AppServices.getImageService().loadResourceBitmap(getContext(), imageId);
        imgBg.setImageBitmap(bigBitmap);
        textConfirm.setOnClickListener(new View.OnClickListener() {

            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Type 1 reports under one page key; any other type reports under the other.
                if (FreshGuideDlg.this.guideType == 1) {
                    UmengReporter.report(getContext(), "NewPiclist_Page", "新手引导我知道了点击");
                } else {
                    UmengReporter.report(getContext(), "Ears_Playlist", "新手引导我知道了点击");
                }
                // The overridden dismiss calls the confirm listener after the base dismiss.
                dismiss();
            }
        });
        View vgBody = findViewById(R.id.vg_body);
        // A click listener on the body makes it clickable, so taps inside the body are consumed
        // here and only tracked.
        vgBody.setOnClickListener(new View.OnClickListener() {

            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
            }
        });

        // For type 2 the body's constraint ratio is changed in place to 307:313, width to height.
        if (this.guideType == 2) {
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) vgBody.getLayoutParams();
            layoutParams.dimensionRatio = "307:313";
        }

    }

    /**
     * A null user info counts as a new user; note that checkAndMarkShown has already stored the
     * flag before the level check can reject the guide.
     */
    private static boolean shouldShow(int guideType) {
        if (FreshGuideDlg.checkAndMarkShown(guideType)) {
            return false;
        }
        if (null != UserInfoManager.getInstance().getUserInfo() &&
                UserInfoManager.getInstance().getUserInfo().getLevel() > 0) {
            return false;
        }
        return true;
    }

    /**
     * 检查并标识引导图who可以展示
     *
     * @return true表示不能展示， false表示可以展示
     */
    private static boolean checkAndMarkShown(int guideType) {
        // The key joins the prefix, the type and the account id, e.g. type 2 with user id 42 gives
        // "fresh_guide242"; a missing entry defaults to not shown.
        boolean shown = AppServices.getSharedPreferences().getBoolean("fresh_guide" + guideType + AppServices
                .getAccountManager().getUserId(), false);
        // On the first query the flag is written and false is returned, so the guide can appear
        // once per key.
        if (!shown) {
            markShown(guideType);
            return false;
        }
        return true;
    }

    private static void markShown(int guideType) {
        AppServices.getSharedPreferences().edit().putBoolean(
                "fresh_guide" + guideType + AppServices.getAccountManager().getUserId(),
                true
        ).apply();
    }

    /**
     * Any dismissal through this method notifies the listener, not only the confirm button.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }

    }
}
