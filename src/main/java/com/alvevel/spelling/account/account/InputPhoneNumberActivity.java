/*
 * Drives the phone-number step of registration and also offers QQ and WeChat login. The confirm
 * button is enabled only while the phone field has text. Tapping it validates the number and asks
 * the account service for a register-type verification code. A successful reply routes to
 * InputVerifyCodeActivity under request code 28. Results from later screens and the five-argument
 * login result all end in finishWithResult, which turns the need-complete and new-user flags into
 * this page's own result code before finishing.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.PhoneVerifyRequest;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.thirdpart.login.ThirdPartLogin;
import com.alvevel.spelling.util.ActivityUtil;
import com.obvalia.account.PhoneLogin;
import com.obvalia.account.VerifyCodeRequest;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.toast.ToastUtils;

public class InputPhoneNumberActivity extends BaseActivity implements View.OnClickListener, InputView.OnInputChangedListener,
        ThirdPartLogin.ThirdPartLoginListener, VerifyCodeRequest.CaptchaCallback, PhoneLogin.ExtendedCallback {

    @BindView(R.id.input_phone)
    InputPhoneNumberView vInputPhoneNumber;
    @BindView(R.id.text_confirm)
    TextView textConfirm;
    @BindView(R.id.vg_third_login)
    View vgThirdLogin;

    /**
     * Resolves an Activity from the context and opens the phone registration route with the given
     * ext_flags; if no Activity is found, nothing opens.
     */
    public static void launchWithExtFlags(Context context, int extFlags) {
        Activity activity = ActivityUtil.getActivity(context);
        if (activity != null) {
            ParamMap paramMap = new ParamMap();
            paramMap.put("ext_flags", extFlags);
            Router.getInstance().open(activity, "/account/register/phone", paramMap);
        }
    }

    /**
     * A guest gets the Login_Page event. A non-guest gets the Visitor_Version event only when the
     * has_enter_as_visitor preference is true. Any other non-guest gets no event.
     */
    public static void openRegisterPage(Context context) {
        if (!AppServices.getAccountManager().isGuest()) {
            if (AppServices.getSharedPreferences().getBoolean("has_enter_as_visitor", false)) {
                UmengReporter.report(context, "Visitor_Version", "进入注册页面");
            }
        } else {
            UmengReporter.report(context, "Login_Page", "页面进入");
        }
        launchWithExtFlags(context, 0);
    }

    /**
     * CLEAR_TOP and SINGLE_TOP are always set, and intentFlags are added only when positive. A
     * positive requestCode selects startActivityForResult, so 0 means a plain start.
     */
    public static void launchWithFlags(Activity activity, int intentFlags, int requestCode) {
        Intent intent = new Intent(activity, InputPhoneNumberActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intentFlags > 0) {
            intent.addFlags(intentFlags);
        }
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_phone_number;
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
        // App type 2 hides the QQ/WeChat group; every other type keeps it visible.
        if (AppController.appType() == 2) {
            vgThirdLogin.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        vInputPhoneNumber.setOnTextChangedListener(this);
    }

    /**
     * Ignores the passed text and checks the untrimmed field, so spaces alone enable the button.
     * ensureLoadingDialog then trims that input and rejects it.
     */
    @Override
    public void onInputChanged(String text) {
        if (TextUtils.isEmpty(vInputPhoneNumber.getInput())) {
            textConfirm.setEnabled(false);
        } else {
            textConfirm.setEnabled(true);
        }
    }

    @Override
    @OnClick({R.id.text_confirm, R.id.img_qq, R.id.img_wx})
    @AutoClick
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        // QQ and WeChat pass this activity as both listener arguments, so its own callbacks
        // receive the login progress and outcome.
        int id = v.getId();
        if (id == R.id.text_confirm) {
            UmengReporter.report(this, "Login_Page", "手机号下一步");
            ensureLoadingDialog();
        } else if (R.id.img_qq == id) {
            AppServices.getThirdPartyManager().login(this, ShareUtils.SharePlatform.kQQ, this, this);
            UmengReporter.report(this, "Login_Page", "点击QQ登陆");
        } else if (R.id.img_wx == id) {
            AppServices.getThirdPartyManager().login(this, ShareUtils.SharePlatform.kWeiXin, this, this);
            UmengReporter.report(this, "Login_Page", "点击微信登陆");
        }
    }

    /**
     * An invalid trimmed number only shows a toast. A valid one hides the keyboard and shows the
     * HUD, which stays up until a result callback hides it.
     */
    private void ensureLoadingDialog() {
        String phoneNumber = vInputPhoneNumber.getPhoneNumber();
        String countryCode = vInputPhoneNumber.getCountryCode();
        if (!CryptoUtils.isValidPhoneNumber(phoneNumber)) {
            ToastUtils.showShort(getString(R.string.tips_phone_invalid));
        } else {
            AndroidUtils.hideSoftKeyboard(this);
            XCProgressHUD.show(this);
            AppServices.getAccountService().requestVerifyCode(countryCode, phoneNumber, VerifyCodeRequest.VerifyCodeType.kRegister, 0L, "", this);
        }
    }

    /**
     * needComplete with newUser gives 2, needComplete alone gives 1, otherwise RESULT_OK.
     * onActivityResult accepts the same codes from later screens, so a result passes back
     * unchanged.
     */
    private void finishWithResult(boolean needComplete, boolean newUser) {
        if (needComplete) {
            if (newUser) {
                setResult(2);
            } else {
                setResult(1);
            }
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onResult(boolean needCompleteInfo, int userId, String avatarUrl) {

    }

    @Override
    public void onLoginStart() {
        XCProgressHUD.show(this, getString(R.string.login_activity_logging));
    }

    /**
     * On success the request carries the current country code and number, an empty string, the
     * register type and the returned captcha details; on failure only the reason is shown.
     */
    @Override
    public void onResult(boolean success, boolean needVerifyCodeToEnter, long requestId, String captchaUrl, boolean isNewUser, String reason) {
        XCProgressHUD.hide(this);
        if (success) {
            PhoneVerifyRequest request = new PhoneVerifyRequest(
                    vInputPhoneNumber.getCountryCode(),
                    vInputPhoneNumber.getPhoneNumber(),
                    "", VerifyCodeRequest.VerifyCodeType.kRegister);
            request.setVerifyInfo(needVerifyCodeToEnter, requestId, captchaUrl);
            InputVerifyCodeActivity.openByRouter(this, request, 28);
        } else {
            ToastUtils.showLong(reason);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the country picker opened by InputPhoneNumberView; an OK result copies the
        // picked code into the view.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                vInputPhoneNumber.setCountryCode(data.getStringExtra("CountryCode"));
            }
        } else {
            // Any other request forwards its outcome: OK finishes with RESULT_OK except for
            // request 11101, result 1 finishes as need-complete, and result 2 as need-complete new
            // user. Other codes leave the page open.
            if (resultCode == RESULT_OK) {
                if (requestCode != 11101) {
                    finishWithResult(false, false);
                }
            } else if (resultCode == 1) {
                finishWithResult(true, false);
            } else if (resultCode == 2) {
                finishWithResult(true, true);
            }
        }
    }

    /**
     * identity 1 counts as a new user, so completeInfo true with identity 1 finishes with result
     * 2. On failure the page stays.
     */
    @Override
    public void onResult(boolean success, int userId, String reason, boolean completeInfo, int identity) {
        XCProgressHUD.hide(this);
        if (success) {
            finishWithResult(completeInfo, identity == 1);
        } else {
            ToastUtils.showShort(reason);
        }
    }

}
