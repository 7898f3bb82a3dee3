/*
 * ButterKnife binding for SharePosterActivity: the constructor binds imgPoster and routes clicks
 * on the back view, the save view and the four share views to back, save and share. unbind clears
 * the field and detaches every listener, and fails if the binding was already cleared.
 */
package com.alvevel.spelling.user.achievement.poster;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class SharePosterActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null afterwards marks the binding as already released.
   */
  private SharePosterActivity target;

  private View backView;

  /**
   * Each clicked view is held only so unbind can detach its listener.
   */
  private View friendView;

  private View circleView;

  private View qqView;

  private View wbView;

  private View saveView;

  @UiThread
  public SharePosterActivity_ViewBinding(SharePosterActivity target, View source) {
    this.target = target;

    View view;
    target.imgPoster = Utils.findRequiredViewAsType(source, R.id.img_poster, "field 'imgPoster'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.img_back, "method 'back'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    // The four share views all call share with the clicked view itself, so share tells the
    // platforms apart by its id; adding a platform needs both a view here and a case there.
    view = Utils.findRequiredView(source, R.id.text_friend, "method 'share'");
    friendView = view;
    // Debouncing drops a further click until the main thread re-enables clicks, so a fast double
    // tap starts one share.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.share(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_circle, "method 'share'");
    circleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.share(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_qq, "method 'share'");
    qqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.share(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_wb, "method 'share'");
    wbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.share(v);
      }
    });
    // The save view goes to save, which writes a new file on every click that gets past the
    // debounce.
    view = Utils.findRequiredView(source, R.id.text_save, "method 'save'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.save();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SharePosterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgPoster = null;

    backView.setOnClickListener(null);
    backView = null;
    friendView.setOnClickListener(null);
    friendView = null;
    circleView.setOnClickListener(null);
    circleView = null;
    qqView.setOnClickListener(null);
    qqView = null;
    wbView.setOnClickListener(null);
    wbView = null;
    saveView.setOnClickListener(null);
    saveView = null;
  }
}
