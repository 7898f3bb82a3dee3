/*
 * Displays one picture with pinch zoom and a spinning progress icon, loading it through the
 * Picture callback when it is not yet on disk. setPicture and refresh keep exactly one Picture
 * registered with this view, and onResult ignores any Picture that is no longer current. A long
 * press offers to save the downloaded file to the save directory, after asking for storage
 * permission, and then has it scanned into the media store. When the view is not in selectable
 * mode, a tap closes the hosting activity.
 */
package com.alvevel.spelling.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.Refreshable;
import cn.cydevex.ui.ViewUtils;
import cn.cydevex.ui.widget.XCEditSheet;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.util.MediaScanner;
import com.obvalia.image.Picture;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewZoomAndCover extends FrameLayout implements View.OnLongClickListener, Refreshable, Picture.PictureCallback {

    private PhotoView photoView;
    private Picture picture;
    private final Context context;
    private RotateAnimation progressAnimation;
    private ImageView progressView;

    public ViewZoomAndCover(Context ctx, boolean selectable) {
        super(ctx);
        this.context = ctx;
        inflateViews();
        photoView.setOnLongClickListener(this);
        if (!selectable) {
            // Only view-only mode closes on tap, so that in selectable mode taps do not leave the
            // selection screen.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    private void inflateViews() {
        LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, this);
        photoView = (PhotoView) findViewById(R.id.zoom_image_view);
        progressView = (ImageView) findViewById(R.id.imageProgress);
        initAnimation();
    }

    private void initAnimation() {
        // Rotates the progress icon about its own centre, one full turn every 1.5 s at constant
        // speed, repeating until cleared.
        progressAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.setDuration(1500);
        progressAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void showProgress() {
        progressView.setVisibility(VISIBLE);
        progressView.startAnimation(progressAnimation);
    }

    private void hideProgress() {
        progressView.setVisibility(INVISIBLE);
        progressView.clearAnimation();
    }

    public void setPicture(Picture pic) {
        // Unregisters from the previous picture first, so a page that is reused never receives
        // results for a picture it no longer shows.
        refresh();
        picture = pic;

        if (pic.isDownloaded()) {
            hideProgress();
            setLocalFileImage(pic);
        } else {
            showProgress();
            photoView.setImageBitmap(null);
            // The callback is registered before load starts, so a result delivered during load is
            // not missed.
            pic.addCallback(this);
            pic.load(context, true);
        }
    }

    private void setLocalFileImage(Picture pic) {
        photoView.setImageBitmap(pic.getCachedBitmap());
    }

    @Override
    public void onResult(Picture pic, boolean success, int errorCode, String errorInfo) {
        // Results from a picture that has since been replaced or cleared are ignored; the callback
        // is removed once a result is handled.
        if (picture == pic) {
            hideProgress();
            pic.removeCallback(this);
            if (success) {
                setLocalFileImage(pic);
            } else {
                ToastUtils.showShort(errorInfo);
            }
        }
    }

    /**
     * Also runs when the view leaves the window, so a detached page stops listening and drops its
     * picture.
     */
    @Override
    public void refresh() {
        if (picture != null) {
            picture.removeCallback(this);
            picture = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        refresh();
    }

    @Override
    public boolean onLongClick(final View view) {
        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
        // Item ID 100 must match the check in the click handler below. The label follows the
        // device language.
        items.add(new XCEditSheet.SheetItem(100, AndroidUtils.isChineseLocale() ? "保存图片" : "Save to Phone"));

        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int itemId) {
                if (100 == itemId) {
                    Activity activity = ViewUtils.getActivity(view);
                    // The sheet can outlive its screen, so a finished or destroyed activity stops
                    // the save before any permission prompt.
                    if (BaseActivity.isActivityDead(activity)) {
                        return;
                    }
                    PermissionManager.getInstance().requestStoragePermission(activity, new PermissionManager.PermissionResultCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                // The picture may have been cleared by detach, or may still be
                                // loading, while the prompt was open; then nothing is saved.
                                if (picture != null && picture.isDownloaded()) {
                                    File src = new File(picture.getUrl());
                                    // The save directory string is joined directly to the file
                                    // name with no separator added, and ".jpg" is always appended:
                                    // a source named a.png becomes a.png.jpg.
                                    File dest = new File(AppServices.getPathManager().getSaveDir()
                                            + src.getName() + ".jpg");
                                    FileUtils.copyFile(src, dest);
                                    // Scanning the copy makes it show up in the device's media
                                    // store and gallery apps.
                                    new MediaScanner(context, dest);
                                    ToastUtils.showLong((AndroidUtils.isChineseLocale() ? "已保存到" : "Saved to ") + dest.getAbsolutePath());
                                }
                            } else {
                                ToastUtils.showShort(R.string.permission_storage_deny_for_save);
                            }
                        }
                    });
                }
            }
        });
        // Returning true consumes the long press so no other click handling follows.
        return true;
    }
}
