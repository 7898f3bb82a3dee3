/*
 * Binds an UnlockVideoDlg to its views. The constructor finds the background image and the two
 * share buttons in source, writes them into the target, and makes both buttons call onClickShare.
 * unbind clears those fields and listeners again, and may be called once.
 */
package com.alvevel.spelling.productaudioplay.video;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class UnlockVideoDlg_ViewBinding implements Unbinder {
  private UnlockVideoDlg target;

  private View viewShareLeft;

  private View viewShare;

  @UiThread
  public UnlockVideoDlg_ViewBinding(final UnlockVideoDlg target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is absent or has the wrong type, and the message names
    // the affected field.
    target.imgBg = Utils.findRequiredViewAsType(source, R.id.img_bg, "field 'imgBg'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.text_share_left, "field 'buttonLeft' and method 'onClickShare'");
    target.buttonLeft = Utils.castView(view, R.id.text_share_left, "field 'buttonLeft'", TextView.class);
    viewShareLeft = view;
    // Debouncing drops further clicks until the main thread has run its reset, so a double tap
    // triggers onClickShare once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_share, "field 'buttonRight' and method 'onClickShare'");
    target.buttonRight = Utils.castView(view, R.id.text_share, "field 'buttonRight'", TextView.class);
    viewShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UnlockVideoDlg target = this.target;
    // target is nulled first, which is why a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBg = null;
    target.buttonLeft = null;
    target.buttonRight = null;

    // Removing the listeners releases their references to the dialog.
    viewShareLeft.setOnClickListener(null);
    viewShareLeft = null;
    viewShare.setOnClickListener(null);
    viewShare = null;
  }
}
