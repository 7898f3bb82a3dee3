/*
 * Connects a ShellPaperReceivableDlg to its child views and routes two clicks: the body to
 * startOpen and the detail text to openDetail. The constructor assigns all eight fields and both
 * listeners. unbind clears them once, and a second call throws.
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

public class ShellPaperReceivableDlg_ViewBinding implements Unbinder {
  private ShellPaperReceivableDlg target;

  private View vgBodyView;

  private View textDetailView;

  @UiThread
  public ShellPaperReceivableDlg_ViewBinding(ShellPaperReceivableDlg target, View source) {
    this.target = target;

    target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
    View view;
    // The body view serves as both a field and the click target for startOpen, so the binding
    // keeps it in vgBodyView.
    view = Utils.findRequiredView(source, R.id.vg_body, "field 'vgBody' and method 'startOpen'");
    target.vgBody = view;
    vgBodyView = view;
    // Debouncing drops quick repeat taps. startOpen's own opened flag still blocks a second tap
    // that arrives after the request has started.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startOpen();
      }
    });
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", NameWithVipTextView.class);
    target.textDesc = Utils.findRequiredViewAsType(source, R.id.text_desc, "field 'textDesc'", TextView.class);
    View view2;
    // The second lookup is cast to TextView for the field, and the raw view is kept for removing
    // its listener in unbind.
    view2 = Utils.findRequiredView(source, R.id.text_detail, "field 'textDetail' and method 'openDetail'");
    target.textDetail = Utils.castView(view2, R.id.text_detail, "field 'textDetail'", TextView.class);
    textDetailView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openDetail();
      }
    });
    target.imgDecoration = Utils.findRequiredViewAsType(source, R.id.img_decoration, "field 'imgDecoration'", ImageView.class);
    target.imgOpen = Utils.findRequiredViewAsType(source, R.id.img_open, "field 'imgOpen'", ImageView.class);
    target.textHbDesc = Utils.findRequiredViewAsType(source, R.id.text_hb_desc, "field 'textHbDesc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShellPaperReceivableDlg target = this.target;
    // The target reference doubles as the bound flag: after the first unbind it is null, and a
    // second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgAvator = null;
    target.vgBody = null;
    target.textName = null;
    target.textDesc = null;
    target.textDetail = null;
    target.imgDecoration = null;
    target.imgOpen = null;
    target.textHbDesc = null;

    // Listeners are removed through the saved views, since the target's fields were cleared just
    // above.
    vgBodyView.setOnClickListener(null);
    vgBodyView = null;
    textDetailView.setOnClickListener(null);
    textDetailView = null;
  }
}
