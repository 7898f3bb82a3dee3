/*
 * Screen where the user enters a new password and submits it to the account service. The starters
 * differ only in the "extra_type" extra and route history: start puts 0 and startForResult puts 1,
 * both recording the "/account/modify/passwd" route with Router, while startDefault does neither,
 * so mode falls back to 0. isAvailable reads mode, and initData sets the title, description and
 * hint only for mode 0. Submitting shows a HUD until onResult, which on success leaves through
 * onBack.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.account.ModifyPasswordRequest;
import com.obvalia.route.Router;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.toast.ToastUtils;

public class ModifyPasswordActivity extends BaseActivity implements ModifyPasswordRequest.ModifyPasswordCallback {
    public static void start(Activity activity) {
        Router.getInstance().addHistory(new Pair<String, String>(ModifyPasswordActivity.class.getName(), "/account/modify/passwd"));
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        intent.putExtra("extra_type", 0);
        activity.startActivity(intent);
    }

    public static void startForResult(Activity activity, int requestCode) {
        Router.getInstance().addHistory(new Pair<String, String>(ModifyPasswordActivity.class.getName(), "/account/modify/passwd"));
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        intent.putExtra("extra_type", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startDefault(Activity activity) {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(intent);
    }

    @BindView(R.id.et_password)
    EditText etPassword;

    @BindView(R.id.text_title)
    TextView textTitle;

    @BindView(R.id.text_tips)
    TextView textDesc;

    /**
     * Holds 0 or 1 from the "extra_type" extra; only 0 changes the texts in initData.
     */
    private int mode = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.act_modify_password;
    }

    @Override
    protected boolean isAvailable() {
        mode = getIntent().getIntExtra("extra_type", 0);
        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        if (0 == mode) {
            textTitle.setText(R.string.input_new_password_tip);
            textDesc.setText(R.string.input_new_password_desc);
            etPassword.setHint(R.string.input_password_hint);
        }
    }

    @Override
    protected void initListeners() {

    }

    @OnClick({R.id.img_back})
    public void onBack() {
        // Every exit through here reports RESULT_OK, whether it comes from the back button or
        // after a successful save.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @OnClick({R.id.text_confirm})
    public void trySubmit() {
        String content = etPassword.getText().toString();
        // The validator decides first; the length checks only choose the message when it fails.
        // For example, "abc" (length 3) gets the length prompt, while an 8-character entry the
        // validator rejects gets the invalid-password message.
        if (CryptoUtils.isValidPassword(content)) {
            XCProgressHUD.show(this);
            AppServices.getAccountService().modifyPassword(content, ModifyPasswordActivity.this);

        } else if (TextUtils.isEmpty(content) || content.length() > 20 || content.length() < 6) {
            ToastUtils.showShort(R.string.tips_password_length_limit_prompt);

        } else {
            ToastUtils.showShort(getString(R.string.tips_password_invalid));
        }
    }

    @Override
    public void onResult(boolean success, String message) {
        // Hides the HUD from trySubmit on either outcome. A failure keeps the screen open for
        // another try.
        XCProgressHUD.hide(this);
        if (success) {
            ToastUtils.showShort(getString(R.string.tips_set_password_success));
            onBack();
        } else {
            ToastUtils.showShort(R.string.tips_set_password_error);
        }
    }
}
