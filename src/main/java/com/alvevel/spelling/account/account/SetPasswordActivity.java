/*
 * Collects a new password for a phone account and submits it together with the phone, country code
 * and verification code passed in by the caller. The password is checked locally first. A valid
 * one shows a HUD and is sent through the account service's resetPassword, whose callback hides
 * the HUD and either finishes with RESULT_OK or shows an error toast.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.account.ResetPasswordRequest;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.toast.ToastUtils;

public class SetPasswordActivity extends BaseActivity implements ResetPasswordRequest.ResetPasswordCallback {

    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.text_title)
    TextView textTitle;
    @BindView(R.id.text_tips)
    TextView textTips;

    private String phone;
    private String countryCode;
    private String verifyCode;
    private String newPassword;

    /**
     * Passes the values as router params. Unlike startForResult, it puts the request code into the
     * params rather than calling startActivityForResult itself.
     */
    public static void openFromRouter(Activity activity, String countryCode, String phone,
                                      String verifyCode, int requestCode) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("keyPhone", phone);
        paramMap.put("keyVeritifyCode", verifyCode);
        paramMap.put("countryCode", countryCode);
        paramMap.put("request_code", requestCode);
        Router router = Router.getInstance();
        router.open(activity, "/account/register/setpasswd", paramMap);
    }

    public static void startForResult(Activity activity, String countryCode, String phone,
                                      String verifyCode, int requestCode) {
        Intent intent = new Intent(activity, SetPasswordActivity.class);
        intent.putExtra("keyPhone", phone);
        intent.putExtra("keyVeritifyCode", verifyCode);
        intent.putExtra("countryCode", countryCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_modify_password;
    }

    @Override
    protected boolean isAvailable() {
        // Without extras the screen is rejected; with extras, any missing key just leaves its
        // field null.
        if (getIntent().getExtras() == null) {
            return false;
        }

        phone = getIntent().getExtras().getString("keyPhone");
        countryCode = getIntent().getExtras().getString("countryCode");
        verifyCode = getIntent().getExtras().getString("keyVeritifyCode");
        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // Masks the typed text as a password.
        etPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Leaving through the back image always reports RESULT_CANCELED.
     */
    @OnClick(R.id.img_back)
    public void onBack() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.text_confirm)
    public void onSubmit(View v) {
        final String password = etPassword.getText().toString();
        if (!CryptoUtils.isValidPassword(password)) {
            // An entry of 6 to 20 characters that fails validation gets the content message; any
            // other length, such as 21 characters, gets the length prompt.
            if (password != null && password.length() >= 6 && password.length() <= 20) {
                ToastUtils.showShort(getString(R.string.tips_password_invalid));
            } else {
                ToastUtils.showShort(getString(R.string.tips_password_length_limit_prompt));
            }
            etPassword.performClick();
            return;
        }

        // Stays up until onResult hides it.
        XCProgressHUD.show(this);
        ensureLoadingDialog();
    }

    /**
     * Copies the field text into newPassword before the request, so the value sent is the field
     * content at submit time.
     */
    private void ensureLoadingDialog() {
        onConfigChanged();

        AppServices.getAccountService().resetPassword(countryCode, phone, verifyCode,
                newPassword, this);
    }

    private String onConfigChanged() {
        newPassword = etPassword.getText().toString();
        return newPassword.trim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK arriving here, whatever its request code, finishes this screen with
        // RESULT_OK.
        if (Activity.RESULT_OK == resultCode) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResult(boolean isSuccess, final String info) {
        XCProgressHUD.hide(this);
        // Success passes RESULT_OK back to the caller; failure shows a fixed error toast and keeps
        // the screen open for another try.
        if (isSuccess) {
            Toast.makeText(this, getString(R.string.tips_set_password_success), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.tips_set_password_error), Toast.LENGTH_SHORT).show();
        }
    }

}
