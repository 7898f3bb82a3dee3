/*
 * Shows a QR code image that the caller passes in as bytes, placed over a background chosen for
 * the current orientation, and closes itself when an authorization result event arrives. start()
 * puts the bytes in the intent under "img" and launches for a result. initData() decodes them into
 * imgCode and positions it. onEventMainThread() finishes on success or failure, setting RESULT_OK
 * only on success. onDestroy() always stops the DiffDev OAuth session and drops its listeners.
 */
package com.alvevel.spelling.account.landing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.constraint.ConstraintLayout;
import android.widget.ImageView;

import butterknife.BindView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.obvalia.utils.EnumHolder;
import cn.cydevex.media.AndroidUtils;

public class LoginQrCodeActivity extends BaseActivity {
    @BindView(R.id.img_code)
    ImageView imgCode;
    @BindView(R.id.img_bg)
    ImageView imgBg;

    /**
     * The caller's onActivityResult receives requestCode with RESULT_OK only when a QR_AUTH_SUCC
     * event closes this screen.
     */
    public static void start(Activity activity, byte[] data, int requestCode) {
        Intent intent = new Intent(activity, LoginQrCodeActivity.class);
        intent.putExtra("img", data);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_login_qr_code;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        if (getIntent() != null) {
            byte[] data = getIntent().getByteArrayExtra("img");
            // With no "img" extra, nothing is decoded and adjustQrLayout() is skipped, so the
            // background image is never set.
            if (data != null) {
                // BitmapFactory returns null for bytes it cannot decode, which leaves imgCode
                // empty rather than throwing.
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                imgCode.setImageBitmap(bmp);
                adjustQrLayout();
            }
        }
    }


    /**
     * Each orientation gets its own background and its own tuning of the code's size (a fraction
     * of the constraint height) and its biases, so that the code lands on the matching spot of
     * that background.
     */
    private void adjustQrLayout() {
        if (AndroidUtils.isPortrait(this)) {
            imgBg.setImageBitmap(AppServices.getImageService().loadResourceBitmap(this, R.drawable.qr_code_bg));
            ((ConstraintLayout.LayoutParams) imgCode.getLayoutParams()).matchConstraintPercentHeight = 0.22f;
            ((ConstraintLayout.LayoutParams) imgCode.getLayoutParams()).verticalBias = 0.61f;
            ((ConstraintLayout.LayoutParams) imgCode.getLayoutParams()).horizontalBias = 0.49f;
        } else {
            imgBg.setImageBitmap(AppServices.getImageService().loadResourceBitmap(this, R.drawable.qr_code_bg_land));
            ((ConstraintLayout.LayoutParams) imgCode.getLayoutParams()).matchConstraintPercentHeight = 0.35f;
            ((ConstraintLayout.LayoutParams) imgCode.getLayoutParams()).verticalBias = 0.63f;
            ((ConstraintLayout.LayoutParams) imgCode.getLayoutParams()).horizontalBias = 0.5f;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the background and the code's placement so they match the new orientation.
        adjustQrLayout();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onEventMainThread(EnumHolder e) {
        super.onEventMainThread(e);
        if (e.getType() ==  LandingActivity.QrAuthResult.QR_AUTH_SUCC) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (e.getType() == LandingActivity.QrAuthResult.QR_AUTH_FAIL) {
            // setResult is not called on failure, so the caller sees Android's default
            // RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the screen closes (result, back press or system), so the QR authorization
        // never outlives this screen.
        IDiffDevOAuth api = DiffDevOAuthFactory.getDiffDevOAuth();
        api.removeAllListeners();
        api.stopAuth();

    }
}
