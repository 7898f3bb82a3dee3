/*
 * Binds viewTitle to the navBar view, failing if it is missing or is not a CommodityTitleView.
 * unbind nulls the field once and throws if called again.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class CommodityTopicListActivity_ViewBinding implements Unbinder {
  private CommodityTopicListActivity target;

  @UiThread
  public CommodityTopicListActivity_ViewBinding(CommodityTopicListActivity target, View source) {
    this.target = target;

    target.viewTitle = Utils.findRequiredViewAsType(source, R.id.navBar, "field 'viewTitle'", CommodityTitleView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommodityTopicListActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewTitle = null;
  }
}
