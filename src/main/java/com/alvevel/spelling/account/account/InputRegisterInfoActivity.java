/*
 * Collects the avatar, nickname, gender, birthday and password that finish a phone registration,
 * with phone, country code and verification code read from the launch extras. Confirm runs five
 * checks in a fixed order, and && stops at the first failure, so only one toast shows. Once all
 * pass, bindViews builds a RegisterInfo and calls the account service with this activity as
 * callback. The avatar comes through launchPicker and onPictureSelected, which sets
 * avatarSelected, and back is blocked while the progress HUD shows.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.OnClick;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.picture.PickPictureActivity;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.account.Register;
import com.obvalia.account.RegisterInfo;
import com.obvalia.image.ImageUtils;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.TimeUtils;
import com.obvalia.utils.toast.ToastUtils;

/**
 * 填写用户信息，包括头像，昵称，密码等
 */

public class InputRegisterInfoActivity extends PickPictureActivity
        implements View.OnClickListener, Register.RegisterCallback {

    private static boolean registered = false;
    private ImageView avatarView;

    private InputView nicknameInput;
    private InputBirthdayView birthdayInput;
    private InputView passwordInput;
    private TextView maleView;
    private TextView femaleView;

    private String phone;
    private String countryCode;
    private String verificationCode;
    private boolean avatarSelected;

    /**
     * Routes to the info page with the same extra keys that isAvailable reads, plus request_code.
     */
    public static void openWithParams(Activity activity, String code, String phone, String verification, int requestCode) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("countryCode", code);
        paramMap.put("phone", phone);
        paramMap.put("VerificationCode", verification);
        paramMap.put("request_code", requestCode);
        Router.getInstance().open(activity, "/account/register/info", paramMap);
    }

    /**
     * Starts the page directly for a result. The keys phone, countryCode and VerificationCode must
     * match those read in isAvailable.
     */
    public static void startForResult(Activity activity, String code, String phoneNumber,
                                      String verificationCode, int requestCode) {
        Intent intent = new Intent(activity, InputRegisterInfoActivity.class);
        intent.putExtra("VerificationCode", verificationCode);
        intent.putExtra("phone", phoneNumber);
        intent.putExtra("countryCode", code);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_input_register_info;
    }

    /**
     * Copies the three launch extras into fields. The super result is not used, and this always
     * returns true.
     */
    @Override
    protected boolean isAvailable() {
        super.isAvailable();
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        countryCode = intent.getStringExtra("countryCode");
        verificationCode = intent.getStringExtra("VerificationCode");
        return true;
    }

    @Override
    protected void initViews() {
        avatarView = findViewById(R.id.ivSelectAvatar);
        maleView = findViewById(R.id.tvMale);
        femaleView = findViewById(R.id.tvFemale);
        nicknameInput = findViewById(R.id.etNickname);
        birthdayInput = findViewById(R.id.etBirthday);
        passwordInput = findViewById(R.id.etPassword);
    }

    @Override
    protected void initData() {
        nicknameInput.setHint(getString(R.string.hint_input_nickname));
        birthdayInput.setHint(getString(R.string.hint_input_birthday));
        passwordInput.setHint(getString(R.string.hint_input_password_register));
        passwordInput.setDoneImeAction();
        passwordInput.setPasswordInputType();
        femaleView.setSelected(false);
        maleView.setSelected(false);
    }

    @Override
    protected void initListeners() {
    }

    /**
     * While the HUD is showing, back is ignored, so the page cannot be left during a request.
     */
    @Override
    public void onBackPressed() {
        if (!XCProgressHUD.isShowing(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @OnClick({R.id.tvMale, R.id.tvFemale, R.id.etBirthday, R.id.text_confirm, R.id.ivSelectAvatar, R.id.vgContainer})
    @AutoClick
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        int id = v.getId();
        if (id == R.id.tvMale) {
            maleView.setSelected(true);
            femaleView.setSelected(false);
        } else if (id == R.id.tvFemale) {
            femaleView.setSelected(true);
            maleView.setSelected(false);
        } else if (id == R.id.etBirthday) {
            birthdayInput.showDatePicker();
        } else if (id == R.id.text_confirm) {
            // The order sets which single message the user sees: avatar, then gender, nickname,
            // birthday and password.
            if (setupNavigationBar()
                    && checkGender()
                    && dismissDialogsOnRotate()
                    && dismissTopDialog()
                    && checkPassword()) {
                bindViews();
            }
        } else if (id == R.id.ivSelectAvatar) {
            launchPicker();
        } else if (id == R.id.vgContainer) {
            ViewUtils.hideKeyboard(this);
        }
    }

    /**
     * Nickname is trimmed, but password is sent as typed. Gender is 1 for male and 2 for female.
     * Birthday goes from milliseconds to whole seconds in an int, so 1234567890123 ms becomes
     * 1234567890.
     */
    private void bindViews() {
        XCProgressHUD.show(this);
        RegisterInfo info = new RegisterInfo();
        info.phone = this.phone;
        info.area = this.countryCode;
        info.code = this.verificationCode;
        info.nickname = this.nicknameInput.getInput().trim();
        info.password = this.passwordInput.getInput();
        if (this.maleView.isSelected()) {
            info.gender = 1;
        } else if (this.femaleView.isSelected()) {
            info.gender = 2;
        }
        info.birthday = (int) (this.birthdayInput.getBirthTimeMills() / 1000L);
        AppServices.getAccountService().register(info, this);
    }

    /**
     * Passes only after onPictureSelected has received a picture; otherwise it shows the
     * select-avatar tip.
     */
    private boolean setupNavigationBar() {
        boolean isToast = this.avatarSelected;
        if (!isToast) {
            ToastUtils.showShort(getString(R.string.tips_select_avatar));
        }
        return isToast;
    }

    /**
     * Fails when the nickname is empty after trimming, so a name of only spaces is rejected.
     */
    private boolean dismissDialogsOnRotate() {
        String getInput = this.nicknameInput.getInput().trim();
        boolean valid = true;
        if (TextUtils.isEmpty(getInput)) {
            Toast.makeText(this, getString(R.string.tips_input_nickname), Toast.LENGTH_SHORT).show();
            valid = false;
        }
        return valid;
    }

    /**
     * A birthday falling on the current day counts as not entered and is rejected.
     */
    private boolean dismissTopDialog() {
        boolean invalid = TimeUtils.isSameDay(this.birthdayInput.getBirthTimeMills(), System.currentTimeMillis());
        if (invalid) {
            Toast.makeText(this, getString(R.string.tips_input_birthday), Toast.LENGTH_SHORT).show();
        }
        return !invalid;
    }

    /**
     * A password the validity check accepts passes. A rejected one of 6 to 20 characters shows the
     * invalid-format tip, and any other length shows the length-limit tip. For example, 8 rejected
     * characters give the first tip and 5 give the second.
     */
    private boolean checkPassword() {
        String getInput = this.passwordInput.getInput();
        boolean valid = false;
        if (CryptoUtils.isValidPassword(getInput)) {
            valid = true;
        } else if (getInput.length() >= 6 && getInput.length() <= 20) {
            Toast.makeText(this, getString(R.string.tips_password_invalid), Toast.LENGTH_SHORT).show();
        } else {
            ToastUtils.showShort(getString(R.string.tips_password_length_limit_prompt));
        }
        return valid;
    }

    /**
     * At least one gender view must be selected; the click handler keeps at most one selected.
     */
    private boolean checkGender() {
        boolean selected = this.maleView.isSelected() || this.femaleView.isSelected();
        if (!selected) {
            Toast.makeText(this, getString(R.string.tips_select_gender), Toast.LENGTH_SHORT).show();
        }
        return selected;
    }

    /**
     * On success with an avatar, it hands off to uploadTempFile instead of finishing here;
     * without an avatar it finishes with RESULT_OK. On failure the message shows and the page
     * stays.
     */
    @Override
    public void onResult2(boolean success, String ret) {
        XCProgressHUD.hide(this);
        if (success) {
            // The success event goes to the visitor category when has_enter_as_visitor is set,
            // otherwise to the login category.
            if (AppServices.getSharedPreferences().getBoolean("has_enter_as_visitor", false)) {
                UmengReporter.report(this, "Visitor_Version", "注册成功");
            } else {
                UmengReporter.report(this, "Login_Page", "注册成功");
            }
            registered = true;
            if (this.avatarSelected) {
                uploadTempFile();
                return;
            } else {
                setResult(RESULT_OK);
                finish();
                return;
            }
        }
        Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
    }

    /**
     * Always finishes with RESULT_OK; a failure only adds a toast of ret first.
     */
    @Override
    public void onResult(boolean result, String ret) {
        XCProgressHUD.hide(this);
        if (!result) {
            ToastUtils.showShort(ret);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A null bitmap leaves the avatar and avatarSelected unchanged. A non-null one is shown
     * rounded and lets confirm pass its avatar check.
     */
    @Override
    protected void onPictureSelected(Bitmap bitmap) {
        if (bitmap != null) {
            Bitmap finalBitmap = ImageUtils.toRoundBitmap(bitmap, true);
            this.avatarView.setImageBitmap(finalBitmap);
            avatarSelected = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 1001 is handled here, by decoding the inherited tempFile;
        // every other result goes to the superclass.
        if (requestCode != 1001 || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Bitmap bitmap = ImageUtils.decodeFile(tempFile.getPath(), 800);
        onPictureSelected(bitmap);
    }
}
