/*
 * Binds the view with id list to ShellPaperDetailActivity.queryList, failing if it is missing or
 * not a QueryListView, and clears that field on unbind.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryListView;

import com.alvevel.spelling.R;

public class ShellPaperDetailActivity_ViewBinding implements Unbinder {
  private ShellPaperDetailActivity target;

  @UiThread
  public ShellPaperDetailActivity_ViewBinding(ShellPaperDetailActivity target, View source) {
    this.target = target;

    target.queryList = Utils.findRequiredViewAsType(source, R.id.list, "field 'queryList'", QueryListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShellPaperDetailActivity target = this.target;
    // A second unbind throws, because the first one has set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.queryList = null;
  }
}
