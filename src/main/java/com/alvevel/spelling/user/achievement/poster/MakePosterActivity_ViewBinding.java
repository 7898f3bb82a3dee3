/*
 * ButterKnife binding for MakePosterActivity: the constructor fills its three view fields and
 * routes clicks on the photo, back and switch views to takePicture, onBack and switchCamera.
 * unbind undoes both, and the clicked views are kept in fields only so it can detach their
 * listeners.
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

public class MakePosterActivity_ViewBinding implements Unbinder {
  private MakePosterActivity target;

  private View imgPhotoView;

  private View imgBackView;

  private View imgSwitchView;

  @UiThread
  public MakePosterActivity_ViewBinding(MakePosterActivity target, View source) {
    this.target = target;

    View view;
    target.imgPoster = Utils.findRequiredViewAsType(source, R.id.img_poster, "field 'imgPoster'", ImageView.class);
    // img_photo is both a bound field and a click target, so it is found once and then cast; the
    // description string names both in the error thrown when the view is missing.
    view = Utils.findRequiredView(source, R.id.img_photo, "field 'imgPhoto' and method 'takePicture'");
    target.imgPhoto = Utils.castView(view, R.id.img_photo, "field 'imgPhoto'", ImageView.class);
    imgPhotoView = view;
    // DebouncingOnClickListener drops a further click until the main thread re-enables clicks, so
    // a fast double tap reaches takePicture once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.takePicture();
      }
    });
    target.surfacePoster = Utils.findRequiredViewAsType(source, R.id.surface_poster, "field 'surfacePoster'", PosterSurfaceView.class);
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onBack'");
    imgBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_switch, "method 'switchCamera'");
    imgSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchCamera();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MakePosterActivity target = this.target;
    // A second unbind fails here instead of touching cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgPoster = null;
    target.imgPhoto = null;
    target.surfacePoster = null;

    imgPhotoView.setOnClickListener(null);
    imgPhotoView = null;
    imgBackView.setOnClickListener(null);
    imgBackView = null;
    imgSwitchView.setOnClickListener(null);
    imgSwitchView = null;
  }
}
