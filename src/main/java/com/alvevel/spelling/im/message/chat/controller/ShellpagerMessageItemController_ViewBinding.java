/*
 * Fills the controller's annotated view fields from a source view by id and clears them again on
 * unbind. findRequiredViewAsType and findRequiredView throw if the id is absent, and the first
 * also throws if the type does not match; the description string names the field in that error.
 * unbind nulls the target first, so a second call throws IllegalStateException.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class ShellpagerMessageItemController_ViewBinding implements Unbinder {
  private ShellpagerMessageItemController target;

  @UiThread
  public ShellpagerMessageItemController_ViewBinding(ShellpagerMessageItemController target,
      View source) {
    this.target = target;

    target.imgShellPager = Utils.findRequiredViewAsType(source, R.id.img_shell_pager, "field 'imgShellPager'", ImageView.class);
    target.tvShellPagerTitle = Utils.findRequiredViewAsType(source, R.id.tv_shell_pager_title, "field 'tvShellPagerTitle'", TextView.class);
    target.tvShellPagerDesc = Utils.findRequiredViewAsType(source, R.id.tv_shell_pager_desc, "field 'tvShellPagerDesc'", TextView.class);
    target.tvShellPagerFootTitle = Utils.findRequiredViewAsType(source, R.id.tv_shell_pager_foot_title, "field 'tvShellPagerFootTitle'", TextView.class);
    // Plain View field, so no cast is needed.
    target.vgShellPaper = Utils.findRequiredView(source, R.id.vg_shell_paper, "field 'vgShellPaper'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ShellpagerMessageItemController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgShellPager = null;
    target.tvShellPagerTitle = null;
    target.tvShellPagerDesc = null;
    target.tvShellPagerFootTitle = null;
    target.vgShellPaper = null;
  }
}
