/*
 * Shows an overlay telling the viewer a shell paper can no longer be claimed, with the owner's
 * avatar, name and VIP mark and a message. It can lead on to the detail screen. start inflates the
 * overlay, fills it through setData and init, and adds it to the activity's root container.
 * openDetail opens ShellPaperDetailActivity and removes the overlay. onShow rebuilds the overlay
 * from the data stored on the instance.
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
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.ui.widget.NameWithVipTextView;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.image.UserInfo;

public class ShellPaperNotReceivableDlg extends NewStandardDlg {
    private UserInfo owner;
    private ShellPaperVip senderInfo;
    private String desc;
    private ShellPaper shellPaper;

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

    public ShellPaperNotReceivableDlg(@NonNull Context context) {
        super(context);
    }

    public ShellPaperNotReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellPaperNotReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Entry point: it inflates a fresh dialog and attaches it to the root container of the
     * activity, or of its parent.
     */
    public static void start(Activity activity, ShellPaper shellPaper, UserInfo owner, ShellPaperVip senderInfo, String desc) {
        // A dead activity gets no overlay, and the call returns without side effects.
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        // A child activity inside a parent host is swapped for that parent, so the overlay covers
        // the whole host window.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup parentView = ViewUtils.getRootContainer(activity);
        if (null != parentView) {
            // Inflating with attachToRoot false returns the dialog itself rather than the parent,
            // which the cast needs. The dialog is filled before addView so it is never shown
            // empty.
            ShellPaperNotReceivableDlg dlg = (ShellPaperNotReceivableDlg) LayoutInflater.from(activity)
                    .inflate(R.layout.dlg_shell_paper_not_receivable, parentView, false);
            dlg.setData(shellPaper, owner, senderInfo, desc);
            parentView.addView(dlg);
        }
    }

    /**
     * Calls start again with the fields stored by setData, so a new instance with the same content
     * is placed on the given activity.
     */
    @Override
    public void onShow(Activity activity) {
        start(activity, shellPaper, owner, senderInfo, desc);
    }

    /**
     * This must be the only way data arrives, since init dereferences owner and senderInfo at
     * once.
     */
    private void setData(ShellPaper shellPaper, UserInfo owner, ShellPaperVip senderInfo, String desc) {
        this.owner = owner;
        this.senderInfo = senderInfo;
        this.desc = desc;
        this.shellPaper = shellPaper;
        init();
    }

    /**
     * Runs after inflation, so the bound views already exist. The avatar placeholder covers
     * loading and missing URLs.
     */
    private void init() {
        AppServices.getImageService().displayImageWithPlaceholder(owner.getAvatarUrl(), imgAvator, R.drawable.default_avatar);
        textName.setText(owner.getName());
        textName.setIsVIP(senderInfo.isVip());
        textDesc.setText(desc);
        AppServices.getImageService().displayResource(R.drawable.shell_paper_dlg_decoration, imgDecoration);
        vgBody.setBackgroundDrawable(new BitmapDrawable(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.bg_shell_paper)));
    }

    @OnClick(R.id.text_detail)
    public void openDetail() {
        // When no activity can be found from this view, nothing opens, but the overlay is still
        // dismissed below.
        Activity activity = ViewUtils.getActivity(this);
        if (null != activity) {
            ShellPaperDetailActivity.start(activity, owner, senderInfo, shellPaper, false);
        }
        dismissView(false);
    }
}
