/*
 * Binds five row views from a source view into the holder's fields by id and clears them again on
 * unbind. Each lookup goes through ButterKnife's required-view helper, so a missing or wrongly
 * typed view fails while the binding is built rather than later as a null field.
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
import com.alvevel.spelling.ui.widget.DrawableClickableTextView;

public class ShellpaperDetailAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder until unbind; null afterwards marks the binding as cleared.
   */
  private ShellpaperDetailAdapter.ViewHolder target;

  @UiThread
  public ShellpaperDetailAdapter$ViewHolder_ViewBinding(ShellpaperDetailAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The quoted field name is used in the error that the helper throws when the id is absent or
    // the view has another type.
    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", DrawableClickableTextView.class);
    target.textTime = Utils.findRequiredViewAsType(source, R.id.text_time, "field 'textTime'", TextView.class);
    target.textCount = Utils.findRequiredViewAsType(source, R.id.text_count, "field 'textCount'", TextView.class);
    target.textBest = Utils.findRequiredViewAsType(source, R.id.text_best, "field 'textBest'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShellpaperDetailAdapter.ViewHolder target = this.target;
    // A second unbind call throws instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled.
    this.target = null;

    target.imgAvator = null;
    target.textName = null;
    target.textTime = null;
    target.textCount = null;
    target.textBest = null;
  }
}
