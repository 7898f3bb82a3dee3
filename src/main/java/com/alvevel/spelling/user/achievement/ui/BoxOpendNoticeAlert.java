/*
 * Notice overlay that binds its child views once inflation finishes, loads the close and
 * decoration icons into them, and removes itself from its parent on any touch it receives.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;

public class BoxOpendNoticeAlert extends LinearLayout {

    
    private ImageView closeView;
    private ImageView decorationView;
    private TextView noticeView;
    private TextView buttonView;

    public BoxOpendNoticeAlert(Context context) {
        super(context);
    }

    public BoxOpendNoticeAlert(Context context,
                               @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxOpendNoticeAlert(Context context,
                               @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoxOpendNoticeAlert(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * All four lookups need these ids in the layout; loadImages dereferences closeView and
     * decorationView immediately.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        closeView = findViewById(R.id.ivClose);
        decorationView = findViewById(R.id.imvDecoration);
        noticeView = findViewById(R.id.tvNotice);
        buttonView = findViewById(R.id.tvBtn);

        loadImages();
    }

    private void loadImages() {
        AppServices.getImageService().displayResourceScaled(R.drawable.icon_close_dlg, closeView);
        AppServices.getImageService().displayResourceScaled(R.drawable.icon_dlg_fish, decorationView);
    }

    /**
     * Depends on noticeView, which is set only in onFinishInflate.
     */
    private void setData(String notice) {
        noticeView.setText(notice);
    }

    /**
     * Consumes every touch and dismisses on the first event, including touches that land on the
     * button area.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }

    /**
     * Has no effect when the view has no parent.
     */
    private void dismiss() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        if (null != viewGroup) {
            viewGroup.removeView(this);
        }
    }
}
