/*
 * Connects the five tappable views of SexChangeDlg (male icon and label, female icon and label,
 * confirm) to its click method, and undoes that wiring in unbind. Each view is looked up in source
 * by id and kept in a field so unbind can reach it. Each is given a DebouncingOnClickListener that
 * forwards the tapped view to target.click, where the id decides the action.
 */
package com.alvevel.spelling.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class SexChangeDlg_ViewBinding implements Unbinder {
  private SexChangeDlg target;

  private View viewImvMale;

  private View viewTvMale;

  private View viewImvFemale;

  private View viewTvFemale;

  private View viewTvConfirm;

  @UiThread
  public SexChangeDlg_ViewBinding(SexChangeDlg target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from source. The quoted text names the method
    // that needed the view, for the error message.
    view = Utils.findRequiredView(source, R.id.imv_male, "method 'click'");
    viewImvMale = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a quick double tap on confirm reaches click once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_male, "method 'click'");
    viewTvMale = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.imv_female, "method 'click'");
    viewImvFemale = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_female, "method 'click'");
    viewTvFemale = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_confirm, "method 'click'");
    viewTvConfirm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws, because the first call already cleared target. Afterwards the
    // binding holds no reference to the dialog or its views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewImvMale.setOnClickListener(null);
    viewImvMale = null;
    viewTvMale.setOnClickListener(null);
    viewTvMale = null;
    viewImvFemale.setOnClickListener(null);
    viewImvFemale = null;
    viewTvFemale.setOnClickListener(null);
    viewTvFemale = null;
    viewTvConfirm.setOnClickListener(null);
    viewTvConfirm = null;
  }
}
