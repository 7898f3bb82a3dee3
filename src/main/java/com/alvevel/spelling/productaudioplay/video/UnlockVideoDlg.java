/*
 * Shows the portrait version of the video-unlock prompt as a view on the activity's root
 * container. It also declares ShareListener, the callback interface that both this prompt and
 * LandscapeUnlockVideoDlg report to. showDialog inflates the layout, attaches it, and then calls
 * bindData, which keeps the info and the listener for the close and share handlers. When the
 * session value is empty, the left button is hidden and the right button is stretched.
 */
package com.alvevel.spelling.productaudioplay.video;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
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
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.session.SessionHolder;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.statistics.UmengReporter;

public class UnlockVideoDlg extends NewStandardDlg {

    private ShareListener shareListener;
    private VideoUnlockInfo videoInfo;
    @BindView(R.id.img_bg)
    ImageView imgBg;
    @BindView(R.id.text_share_left)
    TextView buttonLeft;
    @BindView(R.id.text_share)
    TextView buttonRight;

    public UnlockVideoDlg(@NonNull Context context) {
        super(context);
    }

    public UnlockVideoDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UnlockVideoDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 竖屏样式弹窗弹出显示
     */
    public static void showDialog(Activity activity, VideoUnlockInfo info, ShareListener listener) {
        // If the activity is dead, nothing is shown and no callback fires.
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        // A child activity is replaced by its parent, so the view goes on the outermost window's
        // root container.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup root = ViewUtils.getRootContainer(activity);
        if (root == null) {
            return;
        }

        UmengReporter.report(activity, "animation_page", "分享解锁弹框次数");

        // The layout is inflated against root without being attached, which gives it root's layout
        // params. The layout's top element must be an UnlockVideoDlg for the cast to succeed.
        UnlockVideoDlg dlg = (UnlockVideoDlg) LayoutInflater.from(activity)
                .inflate(R.layout.dlg_video_unlock, root, false);
        // Passes false here, while the landscape prompt passes true.
        dlg.setDimissOnTouch(false);
        root.addView(dlg);
        dlg.bindData(info, listener);
    }

    @Override
    public void onShow(Activity activity) {
        // Builds and attaches a new dialog from this instance's stored info and listener, instead
        // of reattaching this view.
        UnlockVideoDlg.showDialog(activity, videoInfo, shareListener);
    }

    //初始化解锁弹框组件
    private void bindData(VideoUnlockInfo info, UnlockVideoDlg.ShareListener shareListener) {
        this.shareListener = shareListener;
        this.videoInfo = info;
        // Binding assumes imgBg and the buttons are already set, which is why showDialog calls it
        // only after the view has been added.
        imgBg.setImageBitmap(AppServices.getImageService()
                .loadResourceBitmap(getContext(), R.drawable.video_share_dlg_bg));

        if (TextUtils.isEmpty(SessionHolder.getDefaultInstance().getSessionValue())) {
            buttonLeft.setVisibility(GONE);
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) buttonRight.getLayoutParams();
            // With 0.87f, the remaining button is 87% of the parent's width, wider than the 70%
            // used in landscape. A leftToLeft of 0 anchors its left edge to the parent.
            params.matchConstraintPercentWidth = 0.87f;
            params.leftToLeft = 0;
        }

    }

    /**
     * onDismiss comes only from the close button. onLeftClick and onRightClick come from the share
     * buttons and carry the stored info.
     */
    public interface ShareListener {
        void onDismiss();

        void onLeftClick(VideoUnlockInfo info);

        void onRightClick(VideoUnlockInfo info);
    }

    @Override
    protected void onCloseClick() {
        super.onCloseClick();
        // The share buttons never reach this method, so a listener sees either onDismiss or a
        // click callback for a tap.
        if (shareListener != null) {
            shareListener.onDismiss();
        }
    }

    @OnClick({R.id.text_share_left, R.id.text_share})
    public void onClickShare(View v) {
        // The dialog closes first and the click is reported afterwards. A missing listener just
        // means the tap only closes the dialog.
        dismiss();
        switch (v.getId()) {
            case R.id.text_share: {
                if (shareListener != null) shareListener.onRightClick(videoInfo);
                break;
            }
            case R.id.text_share_left: {
                if (shareListener != null) shareListener.onLeftClick(videoInfo);
                break;
            }
        }
    }
}
