/*
 * Shows an overlay, added directly to an activity's root container, that urges the user to bind a
 * phone number. Its cancel and confirm buttons report an analytics event and then notify an
 * optional ActionListener. show() picks the host activity and skips adding when a view with id
 * vg_force_bind is already present. It also turns off dismiss-on-touch, so only the two buttons
 * close the overlay. getView loads the header bitmap and rounds its corners.
 * ForceBindPhoneDlg_ViewBinding wires imgHead and the two click handlers to this class.
 */
package com.alvevel.spelling.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.ui.ViewUtils;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.CornerImageView;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.statistics.UmengReporter;

public class ForceBindPhoneDlg extends NewStandardDlg {
    /**
     * Set only through show(), and it may be null, so both click handlers check it before calling.
     */
    public ActionListener actionListener;
    @BindView(R.id.img_head)
    CornerImageView imgHead;

    public ForceBindPhoneDlg(@NonNull Context context) {
        super(context);
    }

    public ForceBindPhoneDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ForceBindPhoneDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns without showing anything when the activity is dead or when no root container is
     * found.
     */
    public static void show(Activity activity, ActionListener actionListener) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        // For an activity embedded in a parent activity, the overlay goes into the parent's root
        // container instead.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup container = ViewUtils.getRootContainer(activity);
        if (null != container) {
            // Keeps a second call from stacking another overlay on top of one already in this
            // container.
            if (container.findViewById(R.id.vg_force_bind) == null) {
                ForceBindPhoneDlg forceBindPhoneDlg = (ForceBindPhoneDlg) LayoutInflater.from(activity).inflate
                        (R.layout.dlg_force_bind_phone, container, false);
                forceBindPhoneDlg.setOnActionListener(actionListener);
                forceBindPhoneDlg.setDimissOnTouch(false);
                container.addView(forceBindPhoneDlg);
                UmengReporter.report(activity, "Login_Page", "绑定手机号挽留弹框_弹出次数");
            }
        }
    }

    private void setOnActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onShow(Activity ac) {

    }

    @Override
    public void getView() {
        super.getView();
        Bitmap bitmap = AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.force_bind_dlg_bg);
        imgHead.setImageBitmap(bitmap);
        // 24dp is converted to pixels for the current density. Only the first two corner radii get
        // that value, and the last two stay square.
        int corner = AndroidUtils.dpToPx(24.0f, getContext());
        imgHead.setCornerRadii(corner, corner, 0, 0);
    }

    /**
     * Dismisses through dismissView(false) before calling onCancel2, so the listener runs after
     * removal has begun.
     */
    @OnClick
    public void onCancel() {
        UmengReporter.report(ViewUtils.getActivity(this), "Login_Page", "绑定手机号挽留弹框_关闭弹框");
        dismissView(false);
        if (actionListener != null) {
            actionListener.onCancel2();
        }
    }

    /**
     * Calls onConfirm2 before dismiss(), which is the reverse of the order in onCancel.
     */
    @OnClick
    public void onConfirm() {
        UmengReporter.report(ViewUtils.getActivity(this), "Login_Page", "绑定手机号挽留弹框_点击继续登录");
        if (actionListener != null) {
            actionListener.onConfirm2();
        }
        this.dismiss();
    }

    public interface ActionListener {
        void onCancel2();

        void onConfirm2();
    }
}
