/*
 * Butter Knife binding for CommentDlg: the constructor looks up its four views by id under the
 * source view and assigns them to the dialog's fields, and unbind clears them.
 */
package com.alvevel.spelling.base.commen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.ui.widget.BookView;

public class CommentDlg_ViewBinding implements Unbinder {
  private CommentDlg target;

  @UiThread
  public CommentDlg_ViewBinding(CommentDlg target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or has the wrong type, naming the field in
    // its message.
    target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.bookview = Utils.findRequiredViewAsType(source, R.id.bookview, "field 'bookview'", BookView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentDlg target = this.target;
    // Unbinding is one-shot: target is nulled, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBg = null;
    target.tvDesc = null;
    target.tvTitle = null;
    target.bookview = null;
  }
}
