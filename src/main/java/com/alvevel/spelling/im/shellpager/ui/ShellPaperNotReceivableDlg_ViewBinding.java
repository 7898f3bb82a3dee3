/*
 * Connects a ShellPaperNotReceivableDlg to its child views and routes clicks on the detail text to
 * openDetail. The constructor assigns every field and the listener. unbind clears them once, and a
 * second call throws.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.ui.widget.NameWithVipTextView;

public class ShellPaperNotReceivableDlg_ViewBinding implements Unbinder {
  private ShellPaperNotReceivableDlg target;

  private View textDetailView;

  @UiThread
  public ShellPaperNotReceivableDlg_ViewBinding(ShellPaperNotReceivableDlg target, View source) {
    this.target = target;

    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    target.vgBody = Utils.findRequiredView(source, R.id.vg_body, "field 'vgBody'");
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", NameWithVipTextView.class);
    target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
    View view;
    // One lookup serves both the field and the click method, so the view is kept in textDetailView
    // for removing the listener later.
    view = Utils.findRequiredView(source, R.id.text_detail, "field 'textDetail' and method 'openDetail'");
    target.textDetail = Utils.castView(view, R.id.text_detail, "field 'textDetail'", TextView.class);
    textDetailView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one burst of taps calls openDetail
    // at most once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openDetail();
      }
    });
    target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShellPaperNotReceivableDlg target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgAvator = null;
    target.vgBody = null;
    target.textName = null;
    target.textDesc = null;
    target.textDetail = null;
    target.imgDecoration = null;

    // The listener is removed through the saved view because the target's field has already been
    // nulled above.
    textDetailView.setOnClickListener(null);
    textDetailView = null;
  }
}
