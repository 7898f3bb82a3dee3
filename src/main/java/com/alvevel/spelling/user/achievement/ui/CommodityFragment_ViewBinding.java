/*
 * Binds the fragment's grid and background image fields from the inflated view, failing if either
 * id is missing or has the wrong type. unbind nulls both fields and may succeed only once.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryGridView;

import com.alvevel.spelling.R;

public class CommodityFragment_ViewBinding implements Unbinder {
  private CommodityFragment target;

  @UiThread
  public CommodityFragment_ViewBinding(CommodityFragment target, View source) {
    this.target = target;

    target.gvCommodity = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_innerscrollview, "field 'gvCommodity'", QueryGridView.class);
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.mBackGround, "field 'mBackground'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommodityFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gvCommodity = null;
    target.mBackground = null;
  }
}
