/*
 * First step of a password reset. The user enters a phone number, and Next is enabled only while
 * the input is non-empty. A valid number triggers a reset-password verification-code request, with
 * a progress HUD shown until onResult. On success the verification-code screen opens with request
 * code 28. When that screen returns RESULT_OK, this activity finishes with RESULT_OK too. A result
 * for code 1000 with a "CountryCode" extra updates the input's country code.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.PhoneVerifyRequest;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.account.VerifyCodeRequest;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.toast.ToastUtils;

public class FindPasswordInputPhoneNumberActivity extends BaseActivity
        implements View.OnClickListener, InputView.OnInputChangedListener, VerifyCodeRequest.CaptchaCallback {

    private TextView nextButton;
    private InputPhoneNumberView phoneInput;

    /**
     * The "/account/reset/passwd" handler reads request_code and calls startFromActivity, which
     * starts for a result only when the code is above 0.
     */
    public static void routeTo(Activity activity, int requestCode) {
        ParamMap ext = new ParamMap();
        ext.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/reset/passwd", ext);
    }

    public static void startFromActivity(Activity ac, int requestCode) {
        Intent intent = new Intent(ac, FindPasswordInputPhoneNumberActivity.class);

        if (requestCode > 0) {
            ac.startActivityForResult(intent, requestCode);
        } else {
            ac.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_find_password_input_phone_number;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected void initViews() {
        nextButton = (TextView) findViewById(R.id.btnNext);
        phoneInput = (InputPhoneNumberView) findViewById(R.id.vInputPhoneNumber);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
        nextButton.setOnClickListener(this);
        phoneInput.setOnTextChangedListener(this);
    }

    @Override
    public void onInputChanged(String value) {
        // Checks the view's current input rather than the callback's value argument.
        if (!TextUtils.isEmpty(phoneInput.getInput())) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        if (v.getId() == R.id.btnNext) {

            String phoneNumber = phoneInput.getPhoneNumber();

            // An invalid number only shows a toast, and no request is sent.
            if (CryptoUtils.isValidPhoneNumber(phoneNumber)) {
                XCProgressHUD.show(this);
                // Sends the verification-code request; the HUD shown just before is hidden in
                // onResult.
                ensureLoadingDialog();
            } else {
                ToastUtils.showShort("手机格式错误");
            }
        }
    }

    private void ensureLoadingDialog() {
        // The result comes back to this activity through onResult, as the CaptchaCallback.
        AppServices.getAccountService().requestVerifyCode(phoneInput.getCountryCode(), phoneInput.getPhoneNumber(), VerifyCodeRequest.VerifyCodeType.kResetPassword, 0, "", this);
    }

    @Override
    public void onResult(boolean success, boolean verifyRequired, long verifyCodeRetryTime, String captchaChallengeCode, boolean nativeShow, String message) {
        // Hides the HUD on both outcomes. On success the request carries forward whether
        // verification is required, the retry time and the captcha challenge code; on failure the
        // server message is shown.
        XCProgressHUD.hide(this);
        if (success) {
            PhoneVerifyRequest request = new PhoneVerifyRequest(phoneInput.getCountryCode(), phoneInput.getPhoneNumber(), "", VerifyCodeRequest.VerifyCodeType.kResetPassword);
            request.setVerifyInfo(verifyRequired, verifyCodeRetryTime, captchaChallengeCode);
            InputVerifyCodeActivity.openByRouter(this, request, 28);
        } else {
            ToastUtils.showLong(message);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK here carries the "CountryCode" extra, the same key CountryActivity returns.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                phoneInput.setCountryCode(data.getStringExtra("CountryCode"));
            }
        } else if (requestCode == 28) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }


}
