/*
 * Binds VideoPlayFragment's surface, mask, loader, overlay and root views by id and sends root
 * clicks to onRootClick through a debouncing listener. unbind clears those fields and the
 * listener, and throws if it runs twice. ButterKnife.bind(this, view) in onCreateView finds this
 * class by name and passes the inflated layout as source.
 */
package com.alvevel.spelling.util.video;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class VideoPlayFragment_ViewBinding implements Unbinder {
  private VideoPlayFragment target;

  private View viewRootView;

  @UiThread
  public VideoPlayFragment_ViewBinding(final VideoPlayFragment target, View source) {
    this.target = target;

    // rootView is kept both in the fragment and here, so unbind can remove its click listener
    // after setting the fragment's field to null.
    View view;
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", SurfaceView.class);
    target.imvVideoMask = Utils.findRequiredViewAsType(source, R.id.imvVideoMask, "field 'imvVideoMask'", ImageView.class);
    target.imvLoading = Utils.findRequiredViewAsType(source, R.id.imvLoading, "field 'imvLoading'", ImageView.class);
    target.vgController = Utils.findRequiredViewAsType(source, R.id.vgController, "field 'vgController'", VideoControlView.class);
    // Every lookup is required: a missing id throws at bind time, with the field name in the
    // message.
    view = Utils.findRequiredView(source, R.id.rootView, "field 'rootView' and method 'onRootClick'");
    target.rootView = view;
    viewRootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRootClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoPlayFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surfaceView = null;
    target.imvVideoMask = null;
    target.imvLoading = null;
    target.vgController = null;
    target.rootView = null;

    viewRootView.setOnClickListener(null);
    viewRootView = null;
  }
}
