/*
 * Shows a level-upgrade dialog, built on StandardDlg, inside the activity's root container. show
 * looks for an existing LevelUpgradeAlert among the root's children and reuses it unless its
 * dismissing flag is set; otherwise it inflates and adds a new one. It then sets the title text
 * and loads the level image from a URL. The confirm button logs the click, opens the user's level
 * page in a web view and dismisses the dialog.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.base.app.common.config.AppUrl;
import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;
import cn.cydevex.webview.WebViewActivity;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.StandardDlg;
import com.obvalia.statistics.UmengReporter;

public class LevelUpgradeAlert extends StandardDlg {
    private TextView titleText;
    private ImageView levelImage;

    private String title;
    private String imageUrl;

    public LevelUpgradeAlert(@NonNull Context context) {
        super(context);
    }

    public LevelUpgradeAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelUpgradeAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, String title, String imageUrl) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        // An embedded activity hands the dialog to its parent activity, so it sits in the outer
        // activity's container.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup rootLayout = ViewUtils.getRootContainer(activity);
        // With no root container, nothing is shown.
        if (null != rootLayout) {

            LevelUpgradeAlert alert = null;
            // When several match, the last one wins; reusing it means repeated upgrades update one
            // dialog instead of stacking several.
            if (rootLayout.getChildCount() > 0) {
                for (int i = 0; i < rootLayout.getChildCount(); ++i) {
                    View view = rootLayout.getChildAt(i);
                    if (view instanceof LevelUpgradeAlert) {
                        alert = (LevelUpgradeAlert) view;
                    }
                }
            }

            // A dialog whose dismissing flag is set is not reused; a new one is inflated and added
            // next to it.
            if (alert == null || alert.dismissing) {
                //添加至rootLayout中
                alert = (LevelUpgradeAlert) inflater.inflate(R.layout.dlg_level_upgrade, rootLayout, false);
                rootLayout.addView(alert);
            }

            alert.updateContent(title, imageUrl);
        }
    }

    @Override
    public void getView() {
        // updateContent writes to these two views, so they must be looked up before it runs.
        titleText = (TextView) findViewById(R.id.tvTitle);
        levelImage = (ImageView) findViewById(R.id.imvLevel);

        TextView okView = (TextView) findViewById(R.id.tvConfirm);

        okView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                UmengReporter.report(getContext(), "Main_Page", "小红花升级弹框立即查看点击");
                WebViewActivity.openUrl(getContext(), AppUrl.kUserMyLevel.url());
                // Dismissed after the web page is launched, so the one button both navigates and
                // closes.
                dismiss();
            }
        });

        adaptWidth(okView);
    }

    private void updateContent(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;

        titleText.setText(title);
        // The image comes from a URL through the image service, while the title is set directly.
        AppServices.getImageService().displayImage(imageUrl, levelImage);
    }
}
