/*
 * Phone-and-password login screen that also offers QQ, WeChat and QR-code login, and finishes with
 * a result code telling the caller how the user signed in. Text changes in either input enable the
 * confirm button only when both fields hold text. Confirm validates the phone number and password,
 * then calls the account service with this activity as callback. On a large screen without WeChat
 * installed, the WeChat button instead loads a QR image, opens the QR screen with request code 4
 * and stores the auth code the loader delivers; when that screen returns RESULT_OK, the stored
 * code drives a third-party login. Login outcomes arrive in the five-argument onResult, which
 * hides the progress HUD and on success finishes through finishWithResult, while onActivityResult
 * maps results from other screens to the same finish.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.landing.LandingActivity;
import com.alvevel.spelling.account.landing.LoginQrCodeActivity;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.alvevel.spelling.thirdpart.login.QrCodeLoader;
import com.alvevel.spelling.thirdpart.login.ThirdPartLogin;
import com.alvevel.spelling.ui.widget.NavigatorBarV2;
import com.alvevel.spelling.util.DebugEnvHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.obvalia.account.PhoneLogin;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.toast.ToastUtils;
import cn.analytics.auto.track.click.ClickTracker;
import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity implements View.OnClickListener, InputView.OnInputChangedListener, ThirdPartLogin.ThirdPartLoginListener, PhoneLogin.ExtendedCallback {
    /**
     * CLEAR_TASK with NEW_TASK removes every activity already in the task, so the login screen
     * becomes the only one and nothing remains behind it.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the "/account/login" route through Router and passes the request code as the
     * "request_code" parameter.
     */
    public static void startViaRouter(Activity activity, int requestCode) {
        ParamMap params = new ParamMap();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, String.format("/account/login"), params);
    }

    /**
     * If a LoginActivity already exists in the task, CLEAR_TOP removes the activities above it and
     * SINGLE_TOP hands the intent to that instance through onNewIntent instead of creating a new
     * one.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @BindView(R.id.input_phone)
    InputPhoneNumberView inputPhone;

    @BindView(R.id.input_password)
    InputView inputPassword;

    @BindView(R.id.navigator_bar)
    NavigatorBarV2 navigationBar;

    @BindView(R.id.text_confirm)
    TextView textConfirm;

    @BindView(R.id.text_forget)
    TextView textForget;

    @BindView(R.id.text_title)
    TextView textTitle;

    @BindView(R.id.vg_third_login)
    View vgThirdLogin;

    /**
     * Set by the QR loader callback in onConfigChanged and consumed by loginWithAuthCode in
     * onActivityResult. It is cleared after every five-argument login result and whenever the QR
     * screen returns without RESULT_OK.
     */
    private String qrAuthCode;
    /**
     * Sent to loginWithPhone and also picks the analytics event: 1 reports the student events, and
     * any other value reports the teacher events.
     */
    private int userType = 1;
    private DebugEnvHelper navigatorHelper;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_login;
    }

    @Override
    protected boolean isAvailable() {
        UmengReporter.report(this, "Login_Page", "页面进入");

        // The helper is attached to the navigation bar, so touches on that bar act as its trigger;
        // the method always returns true.
        navigatorHelper = new DebugEnvHelper(this);
        navigatorHelper.setupTouchTrigger(navigationBar);

        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // Uses the phone keyboard for the number field. Both inputs report text changes to
        // onInputChanged, which keeps the confirm button in step.
        this.inputPhone.etInput.setInputType(InputType.TYPE_CLASS_PHONE);
        this.inputPassword.setOnTextChangedListener(this);
        this.inputPhone.setOnTextChangedListener(this);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onInputChanged(String input) {
        // The argument is ignored and both fields are read again, so an edit to either field
        // re-evaluates the pair. For example, with the phone filled and the password erased, the
        // button is disabled.
        if (TextUtils.isEmpty(inputPassword.getInput()) || TextUtils.isEmpty(inputPhone.getInput())) {
            textConfirm.setEnabled(false);
        } else {
            textConfirm.setEnabled(true);
        }
    }

    @Override
    @OnClick({R.id.text_confirm, R.id.text_forget, R.id.img_qq, R.id.img_wx})
    @AutoClick
    public void onClick(View v) {
        // Every bound click is tracked before it is dispatched on the view id.
        ClickTracker.trackClick(v);
        int id = v.getId();
        if (id == R.id.text_confirm) {
            if (userType == 1) {
                UmengReporter.report(this, "Login_Page", "学生登陆点击");
            } else {
                UmengReporter.report(this, "Login_Page", "点击老师登陆");
            }
            // Despite the name, this validates the inputs and starts the phone login.
            ensureLoadingDialog();

        } else if (id == R.id.text_forget) {
            UmengReporter.report(this, "Login_Page", "点击忘记密码");
            FindPasswordInputPhoneNumberActivity.routeTo(this, 2);

        } else if (R.id.img_qq == id) {
            UmengReporter.report(this, "Login_Page", "点击QQ登陆");
            AppServices.getThirdPartyManager().login(this, ShareUtils.SharePlatform.kQQ, this, this);

        } else if (R.id.img_wx == id) {
            // bindViews is true only on a large screen without WeChat installed; in that case
            // QR-code login replaces the WeChat app login.
            if (bindViews()) {
                onConfigChanged();

            } else {
                UmengReporter.report(this, "Login_Page", "点击微信登陆");
                AppServices.getThirdPartyManager().login(this, ShareUtils.SharePlatform.kWeiXin, this, this);
            }
        }
    }

    /**
     * Checks the phone number first, then whether the password is empty, and stops at the first
     * failure with a toast and focus on that field. Only when both pass does it hide the keyboard,
     * show the HUD and call loginWithPhone; that call's onResult hides the HUD again.
     */
    private void ensureLoadingDialog() {
        String phoneNumber = inputPhone.getPhoneNumber();
        String countryCode = inputPhone.getCountryCode();
        String password = inputPassword.getInput();
        if (!CryptoUtils.isValidPhoneNumber(phoneNumber)) {
            ToastUtils.showShort(getString(R.string.tips_phone_invalid));
            inputPhone.requestFocus();

        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showShort(getString(R.string.tips_input_password));
            inputPassword.requestFocus();

        } else {
            AndroidUtils.hideSoftKeyboard(LoginActivity.this);
            XCProgressHUD.show(this, getString(R.string.login_activity_logging));
            AppServices.getAccountService().loginWithPhone(countryCode, phoneNumber, password, userType, this);
        }
    }

    /**
     * The HUD stays up while the QR image loads. Each callback either hides it, or stores the auth
     * code for the later login.
     */
    private void onConfigChanged() {
        XCProgressHUD.show(this);

        (new QrCodeLoader()).load(ThirdPartChecker.getAppId(), new QrCodeLoader.QrCodeCallback() {
            @Override
            public void onQrCodeLoaded(byte[] qrBmpData) {
                // Request code 4 routes the QR screen's result to the first branch of
                // onActivityResult. The HUD is hidden once that screen is launched.
                LoginQrCodeActivity.start(LoginActivity.this, qrBmpData, 4);
                XCProgressHUD.hide(LoginActivity.this);
            }

            @Override
            public void onFailed(String reason) {
                ToastUtils.showLong(reason);
                XCProgressHUD.hide(LoginActivity.this);
                // Posts QR_AUTH_FAIL on the default EventBus so subscribers to
                // LandingActivity.QrAuthResult learn that the QR flow failed.
                EventBus.getDefault().post(new EnumHolder(LandingActivity.QrAuthResult.QR_AUTH_FAIL));
            }

            @Override
            public void onAuthCodeReceived(String authCode) {
                // Only stores the code here. The login with it starts when the QR screen comes
                // back with RESULT_OK.
                LoginActivity.this.qrAuthCode = authCode;
                EventBus.getDefault().post(new EnumHolder(LandingActivity.QrAuthResult.QR_AUTH_SUCC));
            }
        });
    }

    /**
     * True only when both conditions hold: AndroidUtils reports a large screen, and WeChat is not
     * installed.
     */
    private boolean bindViews() {
        return AndroidUtils.isLargeScreen(this) && !ThirdPartChecker.isWeChatInstalled(this);
    }

    @Override
    public void onResult(boolean success, int errorCode, String msg) {

    }

    /**
     * Writes first_login only when the key is absent, so an existing value is never overwritten.
     * It sets the crash reporter's user id to the current account id, then maps the flags to a
     * result code: guest with isCreate gives 2, guest alone gives 1, and anything else gives
     * RESULT_OK (-1). For example, (true, false) gives 1.
     */
    private void finishWithResult(boolean guest, boolean isCreate) {
        Intent intent = new Intent();
        if (!AppServices.getSharedPreferences().contains("first_login")) {
            AppServices.getSharedPreferences().edit().putBoolean("first_login", true).apply();
        }
        CrashReport.setUserId(Long.toString(AppServices.getAccountManager().getUserId()));
        if (guest) {
            if (isCreate) {
                setResult(2, intent);
            } else {
                setResult(1, intent);
            }
        } else {
            setResult(RESULT_OK, intent);
        }
        LoginActivity.this.finish();
    }

    @Override
    public void onResult(boolean success, int type, String msg, boolean isLast, int errorCode) {
        XCProgressHUD.hide(this);
        if (success) {
            if (userType == 1) {
                UmengReporter.report(this, "Login_Page", "学生登陆成功");
            } else {
                UmengReporter.report(this, "Login_Page", "老师登陆成功");
            }
            // isLast serves as the guest flag and errorCode == 1 as isCreate. With isLast true and
            // errorCode 1 the result code is 2; with isLast false it is RESULT_OK whatever
            // errorCode holds.
            finishWithResult(isLast, errorCode == 1);

        } else {
            ToastUtils.showShort(msg);
        }
        // Runs after a successful login that used a received QR auth code; the code is used once.
        if (success && !TextUtils.isEmpty(qrAuthCode)) {
            UmengReporter.report(this, "Login_Page", "扫码登录成功");
        }
        // Cleared after success and failure alike, so a later phone login never reports the QR
        // success event.
        qrAuthCode = null;
    }

    @Override
    public void onLoginStart() {
        // Shows the HUD when a login begins through this callback, separately from the HUDs shown
        // by the click paths.
        XCProgressHUD.show(this, getString(R.string.login_activity_logging));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tested in order and the first match wins; -1 is the value of
        // Activity.RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        // 4 is the request code of the QR code login screen
        if (requestCode == 4) {
            // On RESULT_OK the HUD stays up and the stored code drives a third-party login whose
            // outcome arrives in onResult. On any other result the code is dropped and the HUD is
            // hidden.
            if (Activity.RESULT_OK == resultCode) {
                XCProgressHUD.show(this);
                AppServices.getThirdPartyManager().loginWithAuthCode(qrAuthCode, this, this);

            } else {
                qrAuthCode = null;
                XCProgressHUD.hide(this);
            }
        } else if (requestCode == 1 && resultCode == -1) {
            finishWithResult(false, false);

        } else if (requestCode == 2 && resultCode == -1) {
            finishWithResult(false, false);

        } else if (requestCode == 1000 && resultCode == -1) {
            // Reads the "CountryCode" string extra from data and hands it to the phone input.
            String code = data.getStringExtra("CountryCode");
            inputPhone.setCountryCode(code);
        } else if (resultCode == 1) {
            finishWithResult(true, false);

        } else if (resultCode == 2) {
            finishWithResult(true, true);

        } else if (resultCode == RESULT_OK && requestCode != 11101) {
            finishWithResult(false, false);
        }
    }
}
