/*
 * An InputView preset for password entry: after inflation it shows a left label and a password
 * hint, then switches to password input type.
 */
package com.alvevel.spelling.account.account;

import android.content.Context;
import android.util.AttributeSet;

import com.alvevel.spelling.R;

// 密码输入框
public class PasswordInputView extends InputView {
    public PasswordInputView(Context context) {
        super(context);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // ModifyPhoneNumberActivity later overrides this hint in bind mode, after inflation has
        // set it here.
        InputViewConfig config = new InputViewConfig();
        config.leftVisible = true;
        config.leftText = getResources().getString(R.string.title_input_password);
        config.hint = getResources().getString(R.string.input_password_hint);
        setInputViewConfig(config);

        setPasswordInputType();
    }
}
