/*
 * Connects the activity's five view fields to views found by id in the inflated layout, and clears
 * them again. ButterKnife's findRequiredViewAsType throws when an id is missing or has the wrong
 * type. unbind may run only once, because target is nulled on the first call.
 */
package com.alvevel.spelling.account.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.TextVerifyCodeView;

public class InputVerifyCodeActivity_ViewBinding implements Unbinder {
  private InputVerifyCodeActivity target;

  @UiThread
  public InputVerifyCodeActivity_ViewBinding(InputVerifyCodeActivity target, View source) {
    this.target = target;

    target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
    target.inputImageCode = Utils.findRequiredViewAsType(source, R.id.input_img_code, "field 'inputImageCode'", InputView.class);
    target.inputTextCode = Utils.findRequiredViewAsType(source, R.id.input_text_code, "field 'inputTextCode'", TextVerifyCodeView.class);
    target.textConfirm = Utils.findRequiredViewAsType(source, R.id.text_confirm, "field 'textConfirm'", TextView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InputVerifyCodeActivity target = this.target;
    // target is set to null just below, so a second unbind call fails here instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textDesc = null;
    target.inputImageCode = null;
    target.inputTextCode = null;
    target.textConfirm = null;
    target.textTitle = null;
  }
}
