/*
 * Connects SetPasswordActivity to its layout. The constructor assigns the three required views to
 * the activity's fields and routes debounced clicks on the back image and the confirm text to
 * onBack and onSubmit. unbind reverses this once, nulling the fields and detaching both listeners;
 * calling it again throws IllegalStateException.
 */
package com.alvevel.spelling.account.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class SetPasswordActivity_ViewBinding implements Unbinder {
    private SetPasswordActivity target;

    /**
     * The two clickable views are kept only so unbind can remove their listeners; neither is
     * stored on the activity.
     */
    private View imgBackView;

    private View textConfirmView;

    @UiThread
    public SetPasswordActivity_ViewBinding(final SetPasswordActivity target, View source) {
        this.target = target;

        View view;
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
        target.textTips = Utils.findRequiredViewAsType(source, R.id.text_tips, "field 'textTips'", TextView.class);
        view = Utils.findRequiredView(source, R.id.img_back, "method 'onBack'");
        imgBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.text_confirm, "method 'onSubmit'");
        textConfirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The tapped view is passed on as onSubmit's argument.
                target.onSubmit(v);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        SetPasswordActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling target before clearing makes any repeat unbind fail at the check above.
        this.target = null;

        target.etPassword = null;
        target.textTitle = null;
        target.textTips = null;

        imgBackView.setOnClickListener(null);
        imgBackView = null;
        textConfirmView.setOnClickListener(null);
        textConfirmView = null;
    }
}
