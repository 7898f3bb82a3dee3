/*
 * Connects a ShellPaperDetailHead to its child views: the constructor finds each required id under
 * source and writes it into the matching package-visible field. unbind reverses this.
 * ButterKnife.bind in the head locates this class by its name.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.ui.widget.NameWithVipTextView;

public class ShellPaperDetailHead_ViewBinding implements Unbinder {
  private ShellPaperDetailHead target;

  @UiThread
  public ShellPaperDetailHead_ViewBinding(ShellPaperDetailHead target, View source) {
    this.target = target;

    // findRequiredView throws when the id is absent from the layout. The quoted field name appears
    // in that error.
    target.vgShell = Utils.findRequiredView(source, R.id.vg_shell, "field 'vgShell'");
    target.textShellCount = Utils.findRequiredViewAsType(source, R.id.text_shell_count, "field 'textShellCount'", TextView.class);
    target.textGetDesc = Utils.findRequiredViewAsType(source, R.id.text_get_desc, "field 'textGetDesc'", TextView.class);
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", NameWithVipTextView.class);
    target.textFollow = Utils.findRequiredViewAsType(source, R.id.text_follow, "field 'textFollow'", TextView.class);
    target.textInfo = Utils.findRequiredViewAsType(source, R.id.text_info, "field 'textInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShellPaperDetailHead target = this.target;
    // The target reference doubles as the bound flag, so a second unbind throws instead of
    // clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vgShell = null;
    target.textShellCount = null;
    target.textGetDesc = null;
    target.imgAvator = null;
    target.textName = null;
    target.textFollow = null;
    target.textInfo = null;
  }
}
