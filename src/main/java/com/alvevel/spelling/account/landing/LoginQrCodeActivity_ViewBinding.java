/*
 * Butter Knife binding that fills LoginQrCodeActivity's two ImageView fields from a view tree and
 * clears them again in unbind().
 */
package com.alvevel.spelling.account.landing;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class LoginQrCodeActivity_ViewBinding implements Unbinder {
  private LoginQrCodeActivity target;

  @UiThread
  public LoginQrCodeActivity_ViewBinding(LoginQrCodeActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if R.id.img_code is missing or is not an ImageView, and its
    // message names the field.
    target.imgCode = Utils.findRequiredViewAsType(source, R.id.img_code, "field 'imgCode'", ImageView.class);
    target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginQrCodeActivity target = this.target;
    // A second unbind() throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgCode = null;
    target.imgBg = null;
  }
}
