/*
 * ButterKnife binding for BookView. The constructor finds the four views by id in source and
 * assigns them to the target's fields, and unbind nulls those fields.
 */
package com.alvevel.spelling.ui.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class BookView_ViewBinding implements Unbinder {
  private BookView target;

  @UiThread
  public BookView_ViewBinding(BookView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view is missing or has the wrong type; the string names
    // the field in that error.
    target.imgCover = Utils.findRequiredViewAsType(source, R.id.img_cover, "field 'imgCover'", BookCornerImageView.class);
    target.img_vip = Utils.findRequiredViewAsType(source, R.id.img_vip, "field 'img_vip'", CornerImageView.class);
    target.img_read = Utils.findRequiredViewAsType(source, R.id.img_read, "field 'img_read'", CornerImageView.class);
    target.imgMask = Utils.findRequiredViewAsType(source, R.id.img_mask, "field 'imgMask'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw.
    this.target = null;

    target.imgCover = null;
    target.img_vip = null;
    target.img_read = null;
    target.imgMask = null;
  }
}
