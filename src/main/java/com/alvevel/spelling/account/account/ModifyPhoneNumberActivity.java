/*
 * Lets the user bind a phone number, or replace an existing one, and request an SMS verification
 * code for it. Extras read in isAvailable choose the mode: an empty old number means binding,
 * which also asks for a new password, and a non-empty one means changing, which hides the password
 * field. Submitting validates the input and sends a VerifyCodeRequest, whose callback opens the
 * code-entry screen with request code 23. That screen's OK result, or an OK from the password
 * screen at 24000, finishes this one with RESULT_OK. When asked to, it first requests phone-state
 * permission and tries a one-key bind flow.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.ForceBindPhoneDlg;
import com.alvevel.spelling.account.PhoneVerifyRequest;
import com.alvevel.spelling.account.landing.ShanyanLoginHelper;
import com.alvevel.spelling.activity.BaseActivity;
import com.obvalia.account.VerifyCodeRequest;
import com.obvalia.account.onekey.OneKeyLogin;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

public class ModifyPhoneNumberActivity extends BaseActivity implements ForceBindPhoneDlg.ActionListener, InputView.OnInputChangedListener, VerifyCodeRequest.CaptchaCallback {

    @BindView(R.id.input_password)
    PasswordInputView passwordInputView;
    /**
     * Empty or null selects bind mode throughout the class; set from the "old_phone_number" extra.
     */
    private String oldPhone;

    @BindView(R.id.text_confirm)
    TextView textConfirm;
    @BindView(R.id.input_phone)
    InputPhoneNumberView vInputPhoneNumber;
    @BindView(R.id.text_desc)
    TextView textDesc;
    @BindView(R.id.text_title)
    TextView textTitle;

    private String inputHint;
    private String descText;
    private String titleText;
    private String confirmText;

    private boolean isThirdLoginBind; //是否时第三方登录绑定的手机号
    private boolean forceBindEnabled; //是否强制绑定手机号
    private boolean backPending; //是否点击了返回按钮
    private boolean showForceBindDialog; //是否显示强制绑定弹框

    /**
     * Cleared in initData once acted on, so the permission prompt and pre-login run at most once
     * per instance.
     */
    private boolean needRequestPermission;

    /**
     * Routes with type=0, which leaves the third-party bind flag unset in launch.
     */
    public static void startWithOldPhone(Activity activity, String oldPhone) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("old_phone", oldPhone);
        Router router = Router.getInstance();
        router.open(activity, "/account/modify/phone?type=0", paramMap);
    }

    /**
     * Routes with type=1, the value launch treats as a third-party bind.
     */
    public static void startForResult(Activity activity, int requestCode) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("request_code", requestCode);
        Router router = Router.getInstance();
        router.open(activity, "/account/modify/phone?type=1", paramMap);
    }

    /**
     * Same route as startForResult, and also passes whether the phone-state permission request and
     * one-key pre-login should run on open.
     */
    public static void startWithPermissionRequest(Activity activity, boolean needRequestPermission, int requestCode) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("request_code", requestCode);
        paramMap.put("need_request_permission", needRequestPermission);
        Router router = Router.getInstance();
        router.open(activity, "/account/modify/phone?type=1", paramMap);
    }

    /**
     * A requestCode of 0 or below starts the screen without expecting a result, while any positive
     * code uses startActivityForResult. Only need_request_permission is read from paramMap, and it
     * defaults to false.
     */
    public static void launch(Activity activity, String oldPhone, int requestCode, int type, ParamMap paramMap) {

        Intent intent = new Intent(activity, ModifyPhoneNumberActivity.class);
        intent.putExtra("old_phone_number", oldPhone);
        intent.putExtra("need_request_permission", paramMap.getBoolean("need_request_permission", false));
        if (type == 1) {
            intent.putExtra("is_thrid_login_bind", true);
        }
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean isAvailable() {
        oldPhone = getIntent().getStringExtra("old_phone_number");
        isThirdLoginBind = getIntent().getBooleanExtra("is_thrid_login_bind", false);
        needRequestPermission = getIntent().getBooleanExtra("need_request_permission", false);
        // Picks the hint, description and title strings for bind mode (no old number) or change
        // mode; the confirm label is the same in both modes.
        if (TextUtils.isEmpty(oldPhone)) {
            inputHint = getString(R.string.input_phone_number_hint);
            descText = getString(R.string.bind_phone_number_prompt);
            titleText = getString(R.string.bind_phone_number);
        } else {
            inputHint = getString(R.string.tips_input_new_phone);
            descText = getString(R.string.modify_mobile_description);
            titleText = getString(R.string.tips_change_phone_number);
        }

        confirmText = getString(R.string.next);
        // A third-party bind enables forced binding without the dialog, so onBackPressed exits
        // with RESULT_OK instead of doing a plain back.
        if (isThirdLoginBind) {
            forceBindEnabled = true;
            showForceBindDialog = false;
        }

        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_act_modify_phone_number;
    }

    /**
     * Fits the form to the mode: change mode hides the password field and sets the phone input's
     * top margin to 88dp, while bind mode gives the password field its set-password hint. It needs
     * the bound views, so it runs from initData.
     */
    private void ensureLoadingDialog() {
        if (!TextUtils.isEmpty(oldPhone)) {
            passwordInputView.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vInputPhoneNumber.getLayoutParams();
            layoutParams.topMargin = AndroidUtils.dpToPx(88.0F, this);
        } else {
            passwordInputView.setHint(getString(R.string.set_password_hint));
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {
        vInputPhoneNumber.setOnTextChangedListener(this);
        passwordInputView.setOnTextChangedListener(this);

    }

    @Override
    public void onInputChanged(String text) {
        // Confirm is enabled only when a phone number is entered and, in bind mode, a password as
        // well. For example, bind mode with the phone filled but the password empty leaves it
        // disabled, while change mode ignores the password field.
        if ((TextUtils.isEmpty(oldPhone) && TextUtils.isEmpty(passwordInputView.getInput()))
                || TextUtils.isEmpty(vInputPhoneNumber.getInput())) {
            textConfirm.setEnabled(false);
        } else {
            textConfirm.setEnabled(true);
        }
    }

    @Override
    protected void initData() {
        textTitle.setText(titleText);
        textConfirm.setText(confirmText);
        textDesc.setText(descText);
        vInputPhoneNumber.setHint(inputHint);

        ensureLoadingDialog();

        // Pre-login starts only if the permission is granted; a denial leaves the form as it is,
        // with no HUD shown.
        if (needRequestPermission) {
            needRequestPermission = false;
            PermissionManager.getInstance().requestPhoneStatePermission(this, new PermissionManager.PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        // Shown while pre-login runs. Only errCode 1022 leads on to
                        // onConfigChanged, which hides it; any other code hides it here.
                        XCProgressHUD.show(ModifyPhoneNumberActivity.this);
                        OneKeyLogin.preLoginWithCallback(new OneKeyLogin.PreLoginCallback() {
                            @Override
                            public void onResult(int errCode, String errMsg) {
                                if (errCode == 1022) {
                                    onConfigChanged();
                                } else {
                                    XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs the one-key bind only when ShanyanLoginHelper reports it is bound; otherwise it just
     * hides the HUD left up by initData. Every callback below hides the HUD, so the HUD is cleared
     * whichever of them fires.
     */
    private void onConfigChanged() {
        ShanyanLoginHelper vipLoginHelper = new ShanyanLoginHelper();
        if (vipLoginHelper.isShanyanBind()) {
            vipLoginHelper.startOneKeyLogin(ModifyPhoneNumberActivity.this, new ShanyanLoginHelper.Callback2() {
                @Override
                public void onVerifyPageShown() {
                    XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
                }

                @Override
                public void onError(int sdkCode) {
                    UmengReporter.report(ModifyPhoneNumberActivity.this, "Login_Page", "闪验预取号失败 " + String.valueOf(sdkCode));
                    XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
                }

                @Override
                public void onBindSuccess() {
                    XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
                    // The password screen's OK result arrives in onActivityResult under 24000 and
                    // finishes this screen.
                    ModifyPasswordActivity.startForResult(ModifyPhoneNumberActivity.this, 24000);
                }

                @Override
                public void onBindFail() {
                    XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
                    UmengReporter.report(ModifyPhoneNumberActivity.this, "Login_Page", "在闪验页面绑定手机号失败");
                }

                @Override
                public void onChangePhone() {
                    try {
                        UmengReporter.report(ModifyPhoneNumberActivity.this, "Login_Page", "在闪验页面点击返回");
                        XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
                        setResult(Activity.RESULT_OK);
                        // Sets RESULT_OK, then calls the base back handling directly, skipping
                        // this class's override and its force-bind checks.
                        ModifyPhoneNumberActivity.super.onBackPressed();
                    } catch (Exception e) {

                    }
                }

            });
        } else {
            XCProgressHUD.hide(ModifyPhoneNumberActivity.this);
        }
    }

    @Override
    protected void onRightButtonClick() {

    }

    @OnClick({R.id.text_confirm})
    public void submit() {
        validateAndRequestCode(vInputPhoneNumber.getPhoneNumber());
    }

    private void validateAndRequestCode(final String phoneNumber) {
        // Phone validity is checked first; the password is checked only in bind mode.
        if (!CryptoUtils.isValidPhoneNumber(phoneNumber)) {
            ToastUtils.showShort(getString(R.string.tips_phone_invalid));
            return;
        }

        if (TextUtils.isEmpty(oldPhone) && !CryptoUtils.isValidPassword(passwordInputView.getInput().toString())) {
            // A password of 6 to 20 characters that still fails validation gets the content
            // message, and any other length gets the length message. For example, a 4-character
            // password gets the length-limit prompt.
            if (passwordInputView.getInput().length() >= 6 && passwordInputView.getInput().length() <= 20) {
                ToastUtils.showShort(getString(R.string.tips_password_invalid));
            } else {
                ToastUtils.showShort(getString(R.string.tips_password_length_limit_prompt));
            }
            return;
        }

        // Shown until onResult, this activity's captcha callback, hides it.
        XCProgressHUD.show(this);
        VerifyCodeRequest request = new VerifyCodeRequest(vInputPhoneNumber.getCountryCode(), vInputPhoneNumber.getPhoneNumber(),
                VerifyCodeRequest.VerifyCodeType.kModifyPhoneNumber, 0L, "", this);
        request.send();

    }

    @Override
    public void onResult(boolean isSuccess, boolean needSecurityCode, long getSecurityCodeInterval, String url, boolean isRegister, final String info) {
        XCProgressHUD.hide(this);
        // On success, the country code, number and password entered here, plus the server's
        // security-code settings, go to the code-entry screen under request code 23. On failure,
        // the server's info text is shown.
        if (isSuccess) {
            PhoneVerifyRequest phoneVerifyRequest = new PhoneVerifyRequest(vInputPhoneNumber.getCountryCode(), vInputPhoneNumber.getPhoneNumber(),
                    this.passwordInputView.getInput(), VerifyCodeRequest.VerifyCodeType.kModifyPhoneNumber);
            phoneVerifyRequest.setVerifyInfo(needSecurityCode, getSecurityCodeInterval, url);

            InputVerifyCodeActivity.openByRouter(this, phoneVerifyRequest, 23);
        } else {
            ToastUtils.showShort(info);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside a third-party bind, back behaves normally. Within one, the dialog path lets the
        // user cancel through onCancel2, while the direct path exits with RESULT_OK.
        if (!isThirdLoginBind) {
            super.onBackPressed();
        } else if (forceBindEnabled) {
            if (showForceBindDialog) {
                ForceBindPhoneDlg.show(this, this);
            } else {
                setResult(Activity.RESULT_OK);
                super.onBackPressed();
            }
        } else {
            backPending = true;
            XCProgressHUD.show(this);
        }

    }

    /**
     * Cancelling the force-bind dialog exits with RESULT_OK through the base handler, so this
     * class's onBackPressed cannot reopen the dialog.
     */
    @Override
    public void onCancel2() {
        //取消强制绑定
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onConfirm2() {
        //继续绑定
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (1000 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Request code 1000 delivers a picked country code in the "CountryCode" extra,
                // which is applied to the phone input.
                String countryCode = data.getStringExtra("CountryCode");
                vInputPhoneNumber.setCountryCode(countryCode);
            }
        } else if (requestCode == 24000) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
