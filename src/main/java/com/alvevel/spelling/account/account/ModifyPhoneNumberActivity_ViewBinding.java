/*
 * Wires the activity's bound views and its confirm click. The constructor looks up each required
 * view by id and assigns it to the activity's fields, and unbind clears them again. unbind may run
 * only once; a second call throws IllegalStateException.
 */
package com.alvevel.spelling.account.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class ModifyPhoneNumberActivity_ViewBinding implements Unbinder {
    private ModifyPhoneNumberActivity target;

    /**
     * Kept so unbind can detach the click listener after the activity's field has been cleared.
     */
    private View textConfirmView;

    @UiThread
    public ModifyPhoneNumberActivity_ViewBinding(final ModifyPhoneNumberActivity target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the textConfirm field and the click handler; a missing or wrongly
        // typed view fails here with the given description.
        view = Utils.findRequiredView(source, R.id.text_confirm, "field 'textConfirm' and method 'submit'");
        target.textConfirm = Utils.castView(view, R.id.text_confirm, "field 'textConfirm'", TextView.class);
        textConfirmView = view;
        // Debounced, so rapid repeat taps do not call submit several times in quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.submit();
            }
        });
        target.vInputPhoneNumber = Utils.findRequiredViewAsType(source, R.id.input_phone, "field 'vInputPhoneNumber'", InputPhoneNumberView.class);
        target.passwordInputView = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'passwordInputView'", PasswordInputView.class);
        target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ModifyPhoneNumberActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first so that a second unbind call hits the exception above.
        this.target = null;

        target.textConfirm = null;
        target.vInputPhoneNumber = null;
        target.passwordInputView = null;
        target.textDesc = null;
        target.textTitle = null;

        textConfirmView.setOnClickListener(null);
        textConfirmView = null;
    }
}
