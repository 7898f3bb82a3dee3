/*
 * Shows an overlay inviting the viewer to open a shell paper. Tapping the body spins the open icon
 * and asks the server to open the paper through ShellHongbaoApi. On success the overlay is
 * dismissed and either the detail screen or the not-receivable overlay follows, depending on
 * whether the grab worked. On failure a toast shows, the spin stops, and another tap may retry.
 * start inflates and fills the overlay; onShow rebuilds it from the stored data.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.ShellHongbaoApi;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.ui.animation.CenterRotateAnimation;
import com.alvevel.spelling.ui.widget.NameWithVipTextView;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.image.UserInfo;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.toast.ToastUtils;

public class ShellPaperReceivableDlg extends NewStandardDlg {
    @BindView(R.id.img_avator)
    ImageView imgAvator;
    @BindView(R.id.vg_body)
    View vgBody;
    @BindView(R.id.text_name)
    NameWithVipTextView textName;
    @BindView(R.id.text_desc)
    TextView textDesc;
    @BindView(R.id.text_detail)
    TextView textDetail;
    @BindView(R.id.img_decoration)
    ImageView imgDecoration;
    @BindView(R.id.img_open)
    ImageView imgOpen;
    @BindView(R.id.text_hb_desc)
    TextView textHbDesc;

    private UserInfo owner;
    private ShellPaperVip senderInfo;
    private String hbDesc;
    private ShellPaper shellPaper;
    /**
     * Guards against overlapping open requests. It is set when a request starts and cleared only
     * on failure, because success dismisses the overlay.
     */
    private boolean opened;

    public ShellPaperReceivableDlg(@NonNull Context context) {
        super(context);
    }

    public ShellPaperReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellPaperReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Works like the not-receivable overlay's start, but uses this layout and calls
     * setDimissOnTouch(false) before the dialog is added.
     */
    public static void start(Activity activity, ShellPaper shellPaper, UserInfo owner, ShellPaperVip senderInfo, String desc) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup parentView = ViewUtils.getRootContainer(activity);
        if (null != parentView) {
            ShellPaperReceivableDlg dlg = (ShellPaperReceivableDlg) LayoutInflater.from(activity)
                    .inflate(R.layout.dlg_shell_pager_receivable, parentView, false);
            dlg.setData(shellPaper, owner, senderInfo, desc);
            dlg.setDimissOnTouch(false);
            parentView.addView(dlg);
        }
    }

    /**
     * Passes the stored hbDesc as start's desc, so the rebuilt overlay shows the same caption.
     */
    @Override
    public void onShow(Activity activity) {
        start(activity, shellPaper, owner, senderInfo, hbDesc);
    }

    private void setData(ShellPaper shellPaper, UserInfo owner, ShellPaperVip senderInfo, String desc) {
        this.shellPaper = shellPaper;
        this.owner = owner;
        this.senderInfo = senderInfo;
        this.hbDesc = desc;
        init();
    }

    private void init() {
        // Sizes are fractions of the shorter screen side: for a 1080 px side, the avatar is 0.16 ×
        // 1080 = 172.8, truncated to 172 px, and the open icon is a third, 360 px.
        int avatorSize = (int) (0.16f * AndroidUtils.getMinScreenSize(getContext()));
        int openSize = (int) (0.33333334f * AndroidUtils.getMinScreenSize(getContext()));
        imgAvator.getLayoutParams().width = avatorSize;
        imgAvator.getLayoutParams().height = avatorSize;
        imgOpen.getLayoutParams().width = openSize;
        imgOpen.getLayoutParams().height = openSize;

        AppServices.getImageService().displayImageWithPlaceholder(owner.getAvatarUrl(), imgAvator, R.drawable.default_avatar);
        textName.setText(owner.getName());
        textName.setIsVIP(senderInfo.isVip());
        // The main description is the paper's wish text, while the desc passed to start goes to
        // textHbDesc below.
        textDesc.setText(shellPaper.getWishText());
        AppServices.getImageService().displayResource(R.drawable.shell_paper_dlg_decoration, imgDecoration);
        textHbDesc.setText(hbDesc);
        AppServices.getImageService().displayResource(R.drawable.icon_shell_paper_open, imgOpen);
        vgBody.setBackgroundDrawable(new BitmapDrawable(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.bg_shell_paper)));

    }

    /**
     * Bound to taps on the whole body view through the binding.
     */
    @OnClick(R.id.vg_body)
    public void startOpen() {
        if (opened) {
            return;
        }
        opened = true;
        int defaultSize = AndroidUtils.dpToPx(125.0f, getContext());
        // Before layout the icon measures 0, so 125 dp converted to pixels stands in, keeping the
        // rotation pivot off the top-left corner.
        int width = imgOpen.getWidth() == 0 ? defaultSize : imgOpen.getWidth();
        int height = imgOpen.getHeight() == 0 ? defaultSize : imgOpen.getHeight();
        // Spins from 0 to 360 degrees around the icon's centre (half the width and height).
        final CenterRotateAnimation rotationAnimation = new CenterRotateAnimation(0,
                360, width / 2, height / 2);
        LinearInterpolator lin = new LinearInterpolator();
        rotationAnimation.setInterpolator(lin);

        rotationAnimation.setDuration(500);
        // The spin repeats until one of the callbacks clears it, so it shows how long the request
        // takes.
        rotationAnimation.setRepeatCount(Animation.INFINITE);
        imgOpen.startAnimation(rotationAnimation);
        UmengReporter.report(getContext(), "Shell_Packet","开红包点击");
        // The callback may receive a ShellPaper, owner and desc that differ from the fields here,
        // and the next overlay or screen uses those server values.
        ShellHongbaoApi.openShellHongbao(shellPaper.getId(), new ShellHongbaoApi.CheckCallback() {
            @Override
            public void onCheckSuccess(ShellPaper shellPaper, ShellPaperVip paperVip, UserInfo owner, String desc) {
                Activity activity = ViewUtils.getActivity(ShellPaperReceivableDlg.this);
                if (null != activity) {
                    // The overlay is dismissed only when an activity is found. The next screen is
                    // chosen by whether the server marks the paper as grabbed.
                    dismissView(false);
                }
                imgOpen.clearAnimation();
                if (shellPaper.hasGrabbed()) {
                    UmengReporter.report(getContext(), "Shell_Packet","发红包成功");
                    ShellPaperDetailActivity.start(activity, owner, paperVip, shellPaper, true);
                } else {
                    ShellPaperNotReceivableDlg.start(activity, shellPaper, owner, paperVip, desc);
                }
            }

            @Override
            public void onCheckFailed(String error) {
                // Shows the error text, stops the spin and resets the guard so the body can be
                // tapped again.
                ToastUtils.showShort(error);
                imgOpen.clearAnimation();
                opened = false;
            }
        });
    }

    /**
     * Opens the detail screen for the current paper and leaves this overlay with dismiss().
     * Nothing opens when no activity is found.
     */
    @OnClick(R.id.text_detail)
    public void openDetail() {
        Activity activity = ViewUtils.getActivity(this);
        if (null != activity) {
            ShellPaperDetailActivity.start(activity, owner, senderInfo, shellPaper, false);
        }
        dismiss();
    }
}
