/*
 * Connects a VideoControlView to its child views. The constructor looks up each required view by
 * id, casts it into the matching field and wires the clicks of both buttons to onClick, and unbind
 * undoes all of that. ButterKnife.bind in onFinishInflate finds this class by the target's class
 * name plus _ViewBinding, so its name and constructor shape must stay as they are.
 */
package com.alvevel.spelling.util.video;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.ui.widget.PlayProgressView;

public class VideoControlView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind throws instead of clearing twice.
   */
  private VideoControlView target;

  /**
   * Kept so that unbind can still detach the click listener after it has set the target's field to
   * null.
   */
  private View viewImgClose;

  private View viewImgPauseOrPlay;

  @UiThread
  public VideoControlView_ViewBinding(final VideoControlView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and its message names both the field and the
    // method.
    view = Utils.findRequiredView(source, R.id.img_close, "field 'imgClose' and method 'onClick'");
    target.imgClose = Utils.castView(view, R.id.img_close, "field 'imgClose'", ImageView.class);
    viewImgClose = view;
    // DebouncingOnClickListener lets one click through and drops further clicks until its
    // re-enable post runs, so a double tap cannot fire close or play/pause twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_pauseOrPlay, "field 'imgPauseOrPlay' and method 'onClick'");
    target.imgPauseOrPlay = Utils.castView(view, R.id.img_pauseOrPlay, "field 'imgPauseOrPlay'", ImageView.class);
    viewImgPauseOrPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.textCurrent = Utils.findRequiredViewAsType(source, R.id.text_current, "field 'textCurrent'", TextView.class);
    target.textDuration = Utils.findRequiredViewAsType(source, R.id.text_duration, "field 'textDuration'", TextView.class);
    target.pvProgress = Utils.findRequiredViewAsType(source, R.id.pv_progress, "field 'pvProgress'", PlayProgressView.class);
    target.vgPlayList = Utils.findRequiredViewAsType(source, R.id.vg_play_list, "field 'vgPlayList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoControlView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgClose = null;
    target.imgPauseOrPlay = null;
    target.textCurrent = null;
    target.textDuration = null;
    target.pvProgress = null;
    target.vgPlayList = null;

    viewImgClose.setOnClickListener(null);
    viewImgClose = null;
    viewImgPauseOrPlay.setOnClickListener(null);
    viewImgPauseOrPlay = null;
  }
}
