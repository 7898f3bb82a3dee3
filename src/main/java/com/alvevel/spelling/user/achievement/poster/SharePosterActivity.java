/*
 * Shows the finished poster with share and save actions. launchShare carries the saved poster path
 * and the analytics prefix as extras. share passes that path together with the cached bitmap to
 * ShareHelper for the platform of the tapped view, and save writes the bitmap to a new file in the
 * save directory.
 */
package com.alvevel.spelling.user.achievement.poster;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.thirdpart.share.ShareHelper;
import com.alvevel.spelling.util.MediaScanner;
import com.obvalia.image.BitmapCache;
import com.obvalia.route.Router;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;

/**
 * Share screen. The poster bitmap comes from BitmapCache under "poster_bitmap", set by
 * MakePosterActivity.renderPoster, not from the intent. isAvailable fails when nothing is cached.
 */
public class SharePosterActivity extends BaseActivity {

    @BindView(R.id.img_poster)
    ImageView imgPoster;

    private Bitmap posterBitmap;
    private String cachePath;
    private String sharePrefix;

    public static void launchShare(Activity ctx, String cachePath, String sharePrefix) {
        Intent intent = new Intent(ctx, SharePosterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_cache_path", cachePath);
        intent.putExtra("share_prefix", sharePrefix);
        // Records this screen's route in the Router history, since it is started by a direct
        // Intent rather than through Router.open.
        Router.getInstance().addHistory(new Pair<String, String>(SharePosterActivity.class.getName(),
                "/commodity/poster/share"
        ));
        ctx.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_poster_share;
    }

    @Override
    protected boolean isAvailable() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        posterBitmap = BitmapCache.getInstance().getBitmap("poster_bitmap");
        // cachePath and sharePrefix may be null; only the bitmap decides availability.
        cachePath = getIntent().getStringExtra("extra_cache_path");
        sharePrefix = getIntent().getStringExtra("share_prefix");
        return posterBitmap != null;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        imgPoster.setImageBitmap(posterBitmap);
    }

    @Override
    protected void initListeners() {

    }

    @OnClick({R.id.img_back})
    public void back() {
        super.onBackPressed();
    }

    @OnClick({R.id.text_friend, R.id.text_circle, R.id.text_qq, R.id.text_wb})
    public void share(View view) {
        // kWeiXinCircle stays only if the view id matches none of the four cases; the binding
        // routes just these four ids here.
        ShareUtils.SharePlatform platform = ShareUtils.SharePlatform.kWeiXinCircle;
        switch (view.getId()) {
            case R.id.text_friend:
                platform = ShareUtils.SharePlatform.kWeiXin;
                break;
            case R.id.text_circle:
                platform = ShareUtils.SharePlatform.kWeiXinCircle;
                break;
            case R.id.text_qq:
                platform = ShareUtils.SharePlatform.kQQ;
                break;
            case R.id.text_wb:
                platform = ShareUtils.SharePlatform.kSina;
                break;

        }

        // The share uses both the file path and the in-memory bitmap; onShareSelected is left
        // empty.
        ShareHelper.shareImage(this, cachePath, posterBitmap, platform, new WebBridge2.ShareCallback() {
            @Override
            public void onShareSelected(ShareUtils.SharePlatform sharePlatform) {

            }

            @Override
            public void onShareResult(boolean succ, ShareUtils.SharePlatform sharePlatform) {
                // A failed share shows nothing.
                if (succ) {
                    ToastUtils.showShort(R.string.share_poster_succ);
                }
            }
        });

        // A null sharePrefix formats as "null_" at the start of the label.
        UmengReporter.report(this, "achievement_poster", String.format("%s_生成海报_点击分享", sharePrefix));
    }

    @OnClick({R.id.text_save})
    public void save() {
        // The millisecond name gives each save its own file, so repeated taps make separate
        // copies; the cached bitmap is written, not the file at cachePath.
        File file = new File(AppServices.getPathManager().getSaveDir() + System.currentTimeMillis() + ".jpg");
        FileUtils.saveBitmap(posterBitmap, file);
        new MediaScanner(SharePosterActivity.this, file);
        ToastUtils.showShort(R.string.save_poster_notice);
        UmengReporter.report(this, "achievement_poster", String.format("%s_生成海报_点击", sharePrefix));
    }
}
