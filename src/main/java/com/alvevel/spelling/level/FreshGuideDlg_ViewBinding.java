/*
 * Looks up the guide dialog's background image, guide text and confirm button by id and stores
 * them in its fields, then nulls them on unbind. Absent or wrongly typed views make the helper
 * throw while the binding is built.
 */
package com.alvevel.spelling.level;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class FreshGuideDlg_ViewBinding implements Unbinder {
  private FreshGuideDlg target;

  @UiThread
  public FreshGuideDlg_ViewBinding(FreshGuideDlg target, View source) {
    this.target = target;

    target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    target.textGuide = Utils.findRequiredViewAsType(source, R.id.text_guide, "field 'textGuide'", TextView.class);
    target.textConfirm = Utils.findRequiredViewAsType(source, R.id.text_confirm, "field 'textConfirm'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FreshGuideDlg target = this.target;
    // Calling unbind twice throws rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped first, and only then are its three fields nulled.
    this.target = null;

    target.imgBg = null;
    target.textGuide = null;
    target.textConfirm = null;
  }
}
