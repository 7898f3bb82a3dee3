/*
 * Butter Knife binding for LoginActivity. The constructor looks up each required view in source,
 * stores seven of them on the activity's fields, and routes clicks on confirm, forgot-password, QQ
 * and WeChat to the activity's onClick. unbind may run only once after construction; it clears the
 * fields and detaches the four listeners.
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
import com.alvevel.spelling.ui.widget.NavigatorBarV2;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is how a second unbind is detected.
   */
  private LoginActivity target;

  /**
   * The four clickable views are kept only so unbind can remove their listeners.
   */
  private View viewConfirm;

  private View viewForget;

  private View viewQq;

  private View viewWx;

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing from the layout or the view has another
    // type, so a layout mismatch fails at bind time.
    target.inputPhone = Utils.findRequiredViewAsType(source, R.id.input_phone, "field 'inputPhone'", InputPhoneNumberView.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'inputPassword'", InputView.class);
    target.navigationBar = Utils.findRequiredViewAsType(source, R.id.navigator_bar, "field 'navigationBar'", NavigatorBarV2.class);
    // Confirm is both a field and a click target, so it is looked up once, cast for the field, and
    // kept as a plain View for the listener.
    view = Utils.findRequiredView(source, R.id.text_confirm, "field 'textConfirm' and method 'onClick'");
    target.textConfirm = Utils.castView(view, R.id.text_confirm, "field 'textConfirm'", TextView.class);
    viewConfirm = view;
    // The debouncing listener drops clicks that follow one another too quickly, so a double tap on
    // confirm does not start two logins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_forget, "field 'textForget' and method 'onClick'");
    target.textForget = Utils.castView(view, R.id.text_forget, "field 'textForget'", TextView.class);
    viewForget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    target.vgThirdLogin = Utils.findRequiredView(source, R.id.vg_third_login, "field 'vgThirdLogin'");
    // The QQ and WeChat images have no activity field; they are looked up only to attach the click
    // handler.
    view = Utils.findRequiredView(source, R.id.img_qq, "method 'onClick'");
    viewQq = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_wx, "method 'onClick'");
    viewWx = view;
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
    LoginActivity target = this.target;
    // A second call finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputPhone = null;
    target.inputPassword = null;
    target.navigationBar = null;
    target.textConfirm = null;
    target.textForget = null;
    target.textTitle = null;
    target.vgThirdLogin = null;

    // Removing the listeners drops the anonymous classes, which hold a reference to the activity.
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
    viewForget.setOnClickListener(null);
    viewForget = null;
    viewQq.setOnClickListener(null);
    viewQq = null;
    viewWx.setOnClickListener(null);
    viewWx = null;
  }
}
