/*
 * Shows a dialog whose background image comes from a guide record. Tapping the image closes the
 * dialog, opens the record's route in the hosting activity and reports an analytics event. getView
 * sizes the image from the body's layout width. setData then binds the click and loads the
 * picture, so it relies on the views and sizes getView has already set. If the remote picture
 * fails, a bundled drawable is decoded at the same size, and the description is filled in once
 * loading ends.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageService;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.gsonparsemodel.BaseGuideInfo;
import com.alvevel.spelling.ui.widget.StandardDlg;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;

public class DailyTaskAlertPromtDlg extends StandardDlg {

    private ImageView imageBg;
    private TextView descText;
    private BaseGuideInfo guideInfo;

    public DailyTaskAlertPromtDlg(@NonNull Context context) {
        super(context);
    }

    public DailyTaskAlertPromtDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyTaskAlertPromtDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void getView() {
        imageBg = (ImageView) findViewById(R.id.img_bg);
        descText = (TextView) findViewById(R.id.text_desc);
        View body = findViewById(R.id.body);
        // The background takes the body's width and keeps its aspect ratio.
        ViewGroup.LayoutParams params = imageBg.getLayoutParams();
        // Uses the width declared in the body's layout params, not a measured width. With a width
        // of 100 px the height becomes (int) 113.14 = 113 px, because the cast drops the fraction.
        params.width = body.getLayoutParams().width;
        params.height = (int) (body.getLayoutParams().width * 1.1314102564102565f);
        imageBg.setLayoutParams(params);
    }

    private void setData(final BaseGuideInfo guideInfo) {
        this.guideInfo = guideInfo;
        imageBg.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.trackClick(view);
                // The dialog is dismissed before the activity check, so it closes even when the
                // route cannot be opened.
                dismiss();
                Activity activity = ViewUtils.getActivity(DailyTaskAlertPromtDlg.this);
                if (!BaseActivity.isActivityDead(activity)) {
                    Router.getInstance().open(activity, guideInfo.getRoute());
                    UmengReporter.report(activity, "Book_Record", "打卡引导弹框立即参加点击");
                }
            }
        });
        AppServices.getImageService().displayImage(guideInfo.getPic(), imageBg, new ImageService.LoadCallback() {
            @Override
            public void onLoadComplete(boolean b, Bitmap bitmap, String s) {
                // On failure the fallback bitmap is decoded at the layout size getView set, so it
                // fills the same slot the remote picture would have.
                if (!b) {
                    ViewGroup.LayoutParams params = imageBg.getLayoutParams();
                    imageBg.setImageBitmap(AppServices.getImageService().loadResourceBitmapSized(R.drawable.bg_daily_task_alert, params.width, params.height));
                }
                // Runs for both success and failure, so the text never appears before the image
                // attempt ends.
                descText.setText(guideInfo.getDesc());
            }
        });
    }
}
