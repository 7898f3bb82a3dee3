/*
 * Collects an SMS verification code for a phone number, plus a picture code when the server asks
 * for one, and then moves on according to the verification type: reset password, register, or
 * change phone number. Callers launch it with start, which packs a PhoneVerifyRequest into intent
 * extras; isAvailable reads them back into fields, then initData and initListeners prepare the
 * views. Sending or refreshing goes through onConfigChanged to requestVerifyCode, whose captcha
 * result can switch on the picture-code row. Confirming goes through bindViews to
 * CheckVerifyCodeRequest. Success from the next screen or from modifyPhone closes this activity
 * with RESULT_OK.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageService;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.PhoneVerifyRequest;
import com.alvevel.spelling.account.TextVerifyCodeView;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.ui.span.SpanHelper;
import com.obvalia.account.AccountService;
import com.obvalia.account.CheckVerifyCodeRequest;
import com.obvalia.account.ModifyPhoneRequest;
import com.obvalia.account.VerifyCodeRequest;
import com.obvalia.account.VerifyCodeRequest.VerifyCodeType;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.toast.ToastUtils;

import java.util.HashMap;

/**
 * 验证码输入
 */
public class InputVerifyCodeActivity extends BaseActivity implements InputView.OnInputChangedListener,
        VerifyCodeRequest.CaptchaCallback, ModifyPhoneRequest.ModifyPhoneCallback {

    @BindView(R.id.text_desc)
    TextView textDesc;
    @BindView(R.id.input_img_code)
    InputView inputImageCode;
    @BindView(R.id.input_text_code)
    TextVerifyCodeView inputTextCode;
    @BindView(R.id.text_confirm)
    TextView textConfirm;
    @BindView(R.id.text_title)
    TextView textTitle;

    /**
     * Value of the "code" extra, passed unchanged as the first argument to every account-service
     * call and to the next screens.
     */
    private String verifyCode;
    private String phone;
    private VerifyCodeType verifyType;
    private String password; //通过验证码设置新手机号时需要使用
    /**
     * Set to true by the send button and by the picture refresh, and to false by confirm; the
     * captcha callback reads it to choose between the picture-code hint and the picture-code error
     * toast.
     */
    private boolean resendMode = false;

    //图片验证码相关
    private boolean needPictureCode;
    /**
     * Location of the current picture code image, which is loaded into the right side of
     * inputImageCode.
     */
    private String pictureCodeUrl;
    /**
     * Id of the picture code on screen, sent with each code request and compared with the id the
     * server returns to decide whether to reload the image; tapping the image resets it to 0.
     */
    private long pictureCodeId;
    /**
     * The description with the phone number coloured main_blue; it is shown only while no picture
     * code is pending.
     */
    private SpannableString highlightedDesc;

    /**
     * Opens this screen through a router path, passing the request object and request code in a
     * ParamMap rather than in intent extras.
     */
    public static void openByRouter(Activity fromActivity, PhoneVerifyRequest registerRequest,
                                    int requestCode) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("option", registerRequest);
        paramMap.put("request_code", requestCode);
        Router.getInstance().open(fromActivity, "/account/register/phone/verifycode", paramMap);
    }

    /**
     * Only a PhoneVerifyRequest is handled; any other object starts nothing. The extra keys
     * written here must match the keys that isAvailable reads back.
     */
    public static void start(Activity activity, Object pbRequest, int requestCode) {
        if (pbRequest instanceof PhoneVerifyRequest) {
            PhoneVerifyRequest request = (PhoneVerifyRequest) pbRequest;
            Intent intent = new Intent(activity, InputVerifyCodeActivity.class);
            String desc = String.format(activity.getResources().getString(R.string.format_send_verify_code_desc),
                    request.getPhone());
            intent.putExtra("desc", desc);
            intent.putExtra("phone", request.getPhone());
            intent.putExtra("code", request.getCode());
            intent.putExtra("password", request.getPassword());
            intent.putExtra("VerifyCodeType", request.getVerifyCodeType().getValue());
            intent.putExtra("need_picture_code", request.isNeedPictureCode());
            intent.putExtra("picture_code_id", request.getPictureCodeId());
            intent.putExtra("picture_code_url", request.getPictureCodeUrl());
            // A requestCode of 0 or less starts the screen without expecting a result; with 102,
            // for example, the caller's onActivityResult receives this screen's RESULT_OK.
            if (requestCode > 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Two-argument result callback; modifyPhone receives this activity as its callback. Resend is
     * enabled again on either outcome; on success the screen reports RESULT_OK and closes,
     * otherwise the hint is shown.
     */
    @Override
    public void onResult(boolean ret, String hint) {
        inputTextCode.setResendEnabled(true);
        if (ret) {
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtils.showLong(hint);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a picture code is required no countdown starts; the send button is reset so the
        // user can type the picture code first and then request the SMS.
        if (needPictureCode) {
            inputTextCode.resetSendText();
        } else {
            inputTextCode.startCountdown();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_vertifycode;
    }

    /**
     * Loads every launch parameter from the intent and always reports the screen as usable; a
     * missing VerifyCodeType extra reads as 0, and so does a missing picture id.
     */
    @Override
    protected boolean isAvailable() {
        Intent intent = getIntent();
        String desc = intent.getStringExtra("desc");
        verifyType = VerifyCodeType.fromValue(intent.getIntExtra("VerifyCodeType", 0));
        phone = intent.getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        verifyCode = intent.getStringExtra("code");
        needPictureCode = intent.getBooleanExtra("need_picture_code", false);
        pictureCodeId = intent.getLongExtra("picture_code_id", 0);
        pictureCodeUrl = intent.getStringExtra("picture_code_url");
        // Colours phone.length() characters starting at the first place phone appears in desc; for
        // example, with the phone at index 13 and 11 digits long, characters 13 to 23 are
        // coloured.
        highlightedDesc = SpanHelper.colorSpan(desc.indexOf(phone), phone.length(), desc,
                ContextCompat.getColor(this, R.color.main_blue));
        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        ensureLoadingDialog();

        // The description stays blank while a picture code is required; the captcha callback fills
        // it in once the server stops asking for one.
        if (needPictureCode) {
            textDesc.setText("");
        } else {
            textDesc.setText(highlightedDesc);
        }

        // Only the hint is set, so the other config fields keep their defaults, and the false
        // visibility flags hide both side labels.
        InputView.InputViewConfig config = new InputView.InputViewConfig();
        config.hint = getString(R.string.picture_code_hint);
        inputImageCode.setInputViewConfig(config);

        textTitle.setText(R.string.input_verify_code_activity_title);
    }

    /**
     * Resets the picture-code row: it clears the typed picture code, then either shows the row and
     * loads the image from pictureCodeUrl into its right slot, or hides the row and removes the
     * image. It runs again whenever a captcha response brings a new picture code.
     */
    private void ensureLoadingDialog() {
        inputImageCode.clearInput();
        if (needPictureCode) {
            inputImageCode.setVisibility(View.VISIBLE);
            AppServices.getImageService().loadImage(pictureCodeUrl,
                    new ImageService.LoadCallback() {
                        @Override
                        public void onLoadComplete(boolean ret, Bitmap bitmap, String localPath) {
                            inputImageCode.setRightDrawable(bitmap);
                        }
                    });
        } else {
            inputImageCode.setVisibility(View.GONE);
            inputImageCode.setRightDrawable(null);
        }
    }

    @Override
    protected void initListeners() {
        inputTextCode.setOnSendClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // When a picture code is required it must be typed before a new SMS can be
                // requested.
                if (needPictureCode && TextUtils.isEmpty(inputImageCode.getInput())) {
                    ToastUtils.showLong(R.string.picture_code_hint);
                } else {
                    resendMode = true;
                    XCProgressHUD.show(InputVerifyCodeActivity.this);
                    onConfigChanged();
                }
            }
        });

        // Tapping the picture or the right text asks for a new picture code; zeroing the id makes
        // the returned captcha id count as new, so the image is reloaded.
        inputImageCode.setRightClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                resendMode = true;
                pictureCodeId = 0;
                inputImageCode.clearInput();
                onConfigChanged();
            }
        });

        textConfirm.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Confirm checks the typed code instead of requesting a new one, so resendMode is
                // cleared.
                resendMode = false;
                UmengReporter.report(InputVerifyCodeActivity.this, "Login_Page","验证码下一步");
                bindViews();
            }
        });

        // Both inputs share one listener, so the state of the confirm button is worked out again
        // on every keystroke in either field.
        inputImageCode.setOnTextChangedListener(this);
        inputTextCode.setOnTextChangedListener(this);
    }

    /**
     * Confirm is enabled only when the SMS code is non-empty and the picture row is either hidden
     * or filled in. For example, with the picture row visible and empty and an SMS code of "1234",
     * confirm stays disabled.
     */
    @Override
    public void onInputChanged(String input) {
        if ((inputImageCode.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(inputImageCode.getInput())
                || inputImageCode.getVisibility() != View.VISIBLE)
                && !TextUtils.isEmpty(inputTextCode.getInput())) {
            textConfirm.setEnabled(true);
        } else {
            textConfirm.setEnabled(false);
        }
    }

    /**
     * Requests a new SMS code for the current verification type, sending the current picture id
     * and the typed picture code; the answer arrives in the six-argument onResult. A type other
     * than the three listed sends nothing.
     */
    private void onConfigChanged() {
        AccountService service = AppServices.getAccountService();
        if (verifyType.equals(VerifyCodeType.kResetPassword)) {
            service.requestVerifyCode(verifyCode, phone, VerifyCodeType.kResetPassword,
                    pictureCodeId, inputImageCode.getInput(), InputVerifyCodeActivity.this);
        } else if (verifyType.equals(VerifyCodeType.kRegister)) {
            service.requestVerifyCode(verifyCode, phone, VerifyCodeType.kRegister, pictureCodeId,
                    inputImageCode.getInput(), InputVerifyCodeActivity.this);
        } else if (verifyType.equals(VerifyCodeType.kModifyPhoneNumber)) {
            service.requestVerifyCode(verifyCode, phone, VerifyCodeType.kModifyPhoneNumber,
                    pictureCodeId, inputImageCode.getInput(), InputVerifyCodeActivity.this);
        }
    }

    /**
     * Checks the typed SMS code. The picture code must be present first when required, resend is
     * disabled while the check runs, and the code is trimmed before it is sent.
     */
    private void bindViews() {
        if (needPictureCode && TextUtils.isEmpty(inputImageCode.getInput())) {
            ToastUtils.showLong(R.string.picture_code_hint);
        } else {
            inputTextCode.setResendEnabled(false);
            final String captcha = inputTextCode.getInput().trim();
            XCProgressHUD.show(InputVerifyCodeActivity.this);
            new CheckVerifyCodeRequest(verifyCode, phone, captcha, verifyType,
                    new CheckVerifyCodeRequest.CheckCodeCallback() {
                        @Override
                        public void onResult(boolean ret, String resetPasswordToken, boolean registered,
                                             String hint, HashMap<String, Object> otherData) {
                            XCProgressHUD.hide(InputVerifyCodeActivity.this);
                            inputTextCode.setResendEnabled(true);
                            // On success the token from the check is passed on; 101 and 102 are
                            // the request codes that onActivityResult waits for.
                            if (ret) {
                                if (verifyType.equals(VerifyCodeType.kResetPassword)) {
                                    SetPasswordActivity.openFromRouter(InputVerifyCodeActivity.this, verifyCode, phone,
                                            resetPasswordToken, 101);
                                } else if (verifyType.equals(VerifyCodeType.kRegister)) {
                                    InputRegisterInfoActivity.openWithParams(InputVerifyCodeActivity.this,
                                            verifyCode, phone, resetPasswordToken, 102);
                                } else if (verifyType.equals(VerifyCodeType.kModifyPhoneNumber)) {
                                    // Resend is disabled again while the modify-phone request
                                    // runs.
                                    inputTextCode.setResendEnabled(false);
                                    AccountService accountService = AppServices.getAccountService();
                                    // The change-phone flow ends in the two-argument onResult,
                                    // which closes this screen on success.
                                    accountService.modifyPhone(verifyCode, phone, password,
                                            resetPasswordToken, InputVerifyCodeActivity.this);
                                }
                            } else {
                                // Shows the generic wrong-code text when the server returns no
                                // hint.
                                ToastUtils.showShort(TextUtils.isEmpty(hint) ? getString(R.string.tips_verify_code_error) : hint);
                            }
                        }
                    }).send();
        }
    }

    /**
     * Captcha result of requestVerifyCode; the progress indicator is hidden first on every path.
     */
    @Override
    public void onResult(boolean result, boolean captchaNeeded, long captchaId, String captchaUrl,
                         boolean isValidPhone, String hint) {
        XCProgressHUD.hide(InputVerifyCodeActivity.this);
        if (result) {
            // The picture code details are replaced when a captcha is newly required, or is still
            // required but with an id other than the one shown. For example, after a tap on the
            // image pictureCodeId is 0, so a server id of 5 reloads the image with id 5. If the id
            // is the same, the row and the typed text stay as they are.
            if (!needPictureCode && captchaNeeded || (needPictureCode && captchaNeeded
                    && pictureCodeId != captchaId)) {
                needPictureCode = captchaNeeded;
                pictureCodeId = captchaId;
                pictureCodeUrl = captchaUrl;
                ensureLoadingDialog();
            }
            // When no captcha is needed the SMS counts as sent, so the phone description appears
            // and the countdown starts.
            if (!captchaNeeded) {
                textDesc.setText(highlightedDesc);
                inputTextCode.startCountdown();
            } else {
                if (resendMode) {
                    ToastUtils.showLong(R.string.picture_code_hint);
                } else {
                    ToastUtils.showLong(R.string.picture_code_error);
                }
            }
        } else {
            ToastUtils.showShort(hint);
        }
    }

    /**
     * Request codes 101 and 102 are the ones bindViews uses. A RESULT_OK from the next screen is
     * passed up and this screen closes, so the original caller also sees success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
            default:
                break;
        }
    }
}
