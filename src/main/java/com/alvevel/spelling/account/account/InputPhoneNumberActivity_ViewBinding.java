/*
 * Connects InputPhoneNumberActivity to its layout. The constructor looks up each required view in
 * source and stores the phone input, confirm text and third-login group on the activity. Clicks on
 * confirm, QQ and WeChat go through debouncing listeners to target.onClick. The clickable views
 * are kept in fields so unbind can detach their listeners, and unbind also clears the activity's
 * fields and throws if called a second time.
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

public class InputPhoneNumberActivity_ViewBinding implements Unbinder {
    private InputPhoneNumberActivity target;

    private View confirmView;

    private View qqView;

    private View wxView;

    @UiThread
    public InputPhoneNumberActivity_ViewBinding(InputPhoneNumberActivity target, View source) {
        this.target = target;
        target.vInputPhoneNumber = Utils.findRequiredViewAsType(source, R.id.input_phone, "field 'vInputPhoneNumber'", InputPhoneNumberView.class);
        // The confirm view is both a field and a click source, so it is looked up once and used
        // for both.
        View view = Utils.findRequiredView(source, R.id.text_confirm, "field 'textConfirm' and method 'onClick'");
        target.textConfirm = Utils.castView(view, R.id.text_confirm, "field 'textConfirm'", TextView.class);
        this.confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // The third-login group is stored only as a field and gets no listener, while QQ and
        // WeChat get listeners but no field on the activity.
        target.vgThirdLogin = Utils.findRequiredView(source, R.id.vg_third_login, "field 'vgThirdLogin'");
        view = Utils.findRequiredView(source, R.id.img_qq, "method 'onClick'");
        this.qqView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_wx, "method 'onClick'");
        this.wxView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InputPhoneNumberActivity inputPhoneNumberActivity = this.target;
        if (inputPhoneNumberActivity == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any repeat call hit the exception above.
        this.target = null;
        inputPhoneNumberActivity.vInputPhoneNumber = null;
        inputPhoneNumberActivity.textConfirm = null;
        inputPhoneNumberActivity.vgThirdLogin = null;
        this.confirmView.setOnClickListener(null);
        this.confirmView = null;
        this.qqView.setOnClickListener(null);
        this.qqView = null;
        this.wxView.setOnClickListener(null);
        this.wxView = null;
    }
}
