/*
 * Camera preview surface that drives a CameraController from the SurfaceHolder lifecycle:
 * surfaceCreated opens a camera, surfaceChanged sizes and starts the preview, and surfaceDestroyed
 * releases it. Preview sizing needs the camera's parameters, so a size that arrives before the
 * camera is open is kept in pendingWidth and pendingHeight and replayed from the open callback.
 * When the chosen preview size does not match the view's shape, the view resizes itself and waits
 * for the next size change instead of starting the preview.
 */
package com.alvevel.spelling.user.achievement.poster;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.util.camera.CameraUtils;
import com.obvalia.utils.DeviceUtils;

import java.util.List;

public class PosterSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private CameraController cameraManager;

    private Camera.PictureCallback pictureCallback;

    /**
     * Nonzero only while a surface size waits for the camera to finish opening.
     */
    private int pendingWidth;
    private int pendingHeight;

    public PosterSurfaceView(Context context) {
        super(context);
        initSurface();
    }

    public PosterSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    public PosterSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSurface();
    }

    private void initSurface() {
        getHolder().addCallback(this);
        cameraManager = new CameraController();


    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Activity activity = ViewUtils.getActivity(this);
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        // Keeps whichever facing the controller reports; with neither, the front camera is
        // preferred when the device has one.
        if (cameraManager.isFrontFacing()) {
            cameraManager.openFrontCamera(activity, cameraStateListener);
        } else if (cameraManager.isBackFacing()) {
            cameraManager.openBackCamera(activity, cameraStateListener);
        } else {
            if (CameraUtils.hasCameraFacing(CameraUtils.findFrontCamera())) {
                cameraManager.openFrontCamera(ViewUtils.getActivity(this), cameraStateListener);
            } else {
                cameraManager.openBackCamera(ViewUtils.getActivity(this), cameraStateListener);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // updatePreviewSize returns false when parameters are not yet available or when it has
        // just resized the view.
        boolean started = updatePreviewSize(width, height);
        if (started) {
            cameraManager.startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.releaseCamera();
    }

    public void resumePreview() {
        // Reopens the camera, then re-sizes and restarts the preview at the current view size.
        cameraManager.reopenCamera(ViewUtils.getActivity(this));
        if (getHolder() == null) {
            return;
        }

        boolean started = updatePreviewSize(getWidth(), getHeight());
        if (started) {
            cameraManager.startPreview(getHolder());
        }
    }

    /**
     * Starts the preview again on the camera already open, after a shot stopped it.
     */
    public void restartPreview() {
        cameraManager.startPreview(getHolder());
    }

    public void takePicture() {
        cameraManager.takePicture(pictureCallback);
    }

    public void setPictureCallback(Camera.PictureCallback callback) {
        this.pictureCallback = callback;
    }

    /**
     * 获取图片的调整角度
     * @return 返回使当前画面显示为正方向的角度
     */
    public int getFixRotate() {
        return -cameraManager.getDisplayOrientation();
    }

    public boolean isFrontCamera() {
        return cameraManager.isFrontOpened();
    }

    private boolean updatePreviewSize(int width, int height) {
        Camera.Parameters params = cameraManager.getParameters();
        // Null parameters mean the camera is not open yet; the size is parked for onOpenEnd.
        if (params == null) {
            pendingWidth = width;
            pendingHeight = height;
            return false;
        } else {
            pendingWidth = 0;
            pendingHeight = 0;
        }

        Camera.Size size = params.getPreviewSize();

        Activity activity = ViewUtils.getActivity(PosterSurfaceView.this);

        // In portrait, width and height are swapped before comparing with the camera sizes; e.g. a
        // 1080x1920 portrait view gives fixW 1920, fixH 1080, ratio 1.78.
        int fixW = height;
        int fixH = width;
        if (!DeviceUtils.isPortrait(activity)) {
            fixW = width;
            fixH = height;
        }

        float displayRatio = fixW * 1.f / fixH;
        float previewRatio = size.width * 1.f / size.height;
        // Ratios within 0.05 count as matching; a 1280x720 preview (1.78) matches that view, and
        // its sizes are applied directly.
        if (Math.abs(displayRatio - previewRatio) < 0.05) {
            chooseSizes(params, fixW, fixH);
        } else {
            Pair<Integer, Integer> sizePair = chooseSizes(params, fixW, fixH);
            float chooseRatio = 1.f * sizePair.first / sizePair.second;
            if (Math.abs(displayRatio - chooseRatio) < 0.05) {
                chooseSizes(params, fixW, fixH);
            } else {
                // Shrinks the longer display side to the chosen ratio: a 1440x1080 choice (1.33)
                // against 1.78 gives fixW (int)(1080*1.33) = 1440, so in portrait the view becomes
                // 1080 wide and 1440 tall.
                if (displayRatio > chooseRatio) {
                    fixW = (int) (fixH * chooseRatio);
                } else if (displayRatio < chooseRatio) {
                    fixH = (int) (fixW / chooseRatio);
                }

                if (DeviceUtils.isPortrait(activity)) {
                    getLayoutParams().width = fixH;
                    getLayoutParams().height = fixW;
                }

                // The relayout changes the surface size, which comes back through surfaceChanged;
                // the preview is not started meanwhile.
                requestLayout();
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the chosen preview size, then a picture size chosen against that preview size rather
     * than the view, and returns the preview size.
     */
    private Pair<Integer, Integer> chooseSizes(Camera.Parameters params, int width, int height) {
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        Pair<Integer, Integer> previewSize
                = cameraManager.chooseBestPreviewSize(previewSizes, width, height);
        params.setPreviewSize(previewSize.first, previewSize.second);

        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        Pair<Integer, Integer> pictureSize
                = cameraManager.chooseBestPreviewSize(pictureSizes, previewSize.first, previewSize.second);
        params.setPictureSize(pictureSize.first, pictureSize.second);
        cameraManager.setParameters(params);

        return previewSize;
    }

    private CameraController.OpenCallback cameraStateListener = new CameraController.OpenCallback() {
        @Override
        public void onOpenStart() {

        }

        @Override
        public void onOpenEnd() {
            if (pendingWidth != 0 && pendingHeight != 0) {
                if (getHolder() == null) {
                    return;
                }

                // If the parameters are still null, this parks the size again, but the reset below
                // drops it.
                boolean started = updatePreviewSize(pendingWidth, pendingHeight);
                if (started) {
                    cameraManager.startPreview(getHolder());
                }
                pendingWidth = 0;
                pendingHeight = 0;
            }
        }
    };
}
