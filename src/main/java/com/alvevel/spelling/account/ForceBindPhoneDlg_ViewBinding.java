/*
 * Butter Knife binding for ForceBindPhoneDlg. The constructor finds img_head, text_cancel and
 * text_confirm in the source view, assigns imgHead, and attaches debouncing click listeners that
 * call onCancel and onConfirm. unbind undoes each of these steps.
 */
package com.alvevel.spelling.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.ui.widget.CornerImageView;

public class ForceBindPhoneDlg_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, so it also marks whether the binding is already cleared.
   */
  private ForceBindPhoneDlg target;

  /**
   * Kept only so unbind can detach the click listener; the same goes for viewTextConfirm.
   */
  private View viewTextCancel;

  private View viewTextConfirm;

  @UiThread
  public ForceBindPhoneDlg_ViewBinding(final ForceBindPhoneDlg target, View source) {
    this.target = target;

    View view;
    // The findRequired helpers throw when the id is missing, and the description string names the
    // field or method in that error.
    target.imgHead = Utils.findRequiredViewAsType(source, R.id.img_head, "field 'imgHead'", CornerImageView.class);
    view = Utils.findRequiredView(source, R.id.text_cancel, "method 'onCancel'");
    viewTextCancel = view;
    // The debouncing listener drops a click that arrives while an earlier one is still pending, so
    // a double tap does not run onCancel twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_confirm, "method 'onConfirm'");
    viewTextConfirm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ForceBindPhoneDlg target = this.target;
    // A second unbind throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgHead = null;

    viewTextCancel.setOnClickListener(null);
    viewTextCancel = null;
    viewTextConfirm.setOnClickListener(null);
    viewTextConfirm = null;
  }
}
