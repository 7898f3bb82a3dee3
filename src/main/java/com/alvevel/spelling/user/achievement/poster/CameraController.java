/*
 * Holds at most one android.hardware.Camera and drives it through opening, JPEG setup, preview and
 * capture. The public open methods first ask PermissionManager for camera permission. On a grant,
 * the private start method releases any camera already held, opens the requested one, copies its
 * info into the shared cameraInfo, and calls configureCamera, which sets the picture format and
 * preview rotation and records cameraFacing. startPreview needs an open camera; takePicture fires
 * only while previewing is true and clears it afterwards. chooseBestPreviewSize reads none of this
 * state and only ranks the sizes it is given.
 */
package com.alvevel.spelling.user.achievement.poster;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.support.v4.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.alvevel.spelling.R;
import com.alvevel.spelling.util.camera.CameraUtils;
import com.obvalia.log.LogReporter2;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

import java.util.Collections;
import java.util.List;

/**
 * 相机控制
 */

public class CameraController {

    //相机实例
    private Camera camera;

    /**
     * 相机信息
     */
    private Camera.CameraInfo cameraInfo;

    //当前相机是什么朝向 -1000 默认值，实际目前是没有这个值的
    private int cameraFacing = -1000;

    //相机设置信息，保存了前后相机是否可用的信息
    private CameraUtils.CameraSupport settings;

    //镜像支持，display和orientation的关系
    private int displayOrientation;

    //正在预览
    private boolean previewing;

    /**
     * Both hooks run only after permission is granted: onOpenStart before the start attempt,
     * onOpenEnd after it. onOpenEnd also runs when opening failed or was skipped, because the
     * start methods catch their own exceptions.
     */
    public interface OpenCallback {
        void onOpenStart();

        void onOpenEnd();
    }

    /**
     * settings is read once, here, so front/back availability is fixed for this controller's life.
     * cameraInfo is a single reused object that every open overwrites.
     */
    public CameraController() {
        settings = CameraUtils.createSupport();
        cameraInfo = new Camera.CameraInfo();
    }

    /**
     * Returns null while no camera is open, so callers must check before editing parameters.
     */
    public Camera.Parameters getParameters() {
        if (camera == null) {
            return null;
        }

        return camera.getParameters();
    }

    /**
     * Silently does nothing when no camera is open.
     */
    public void setParameters(Camera.Parameters parameters) {
        if (camera != null) {
            camera.setParameters(parameters);
        }
    }

    /**
     * On denial only a toast is shown and neither callback hook is called.
     */
    public void openFrontCamera(final Activity activity, final OpenCallback callback) {
        PermissionManager.getInstance()
                .requestCameraPermission(activity, new PermissionManager.PermissionResultCallback() {
                    @Override
                    public void onResult(boolean requestResult) {
                        if (requestResult) {

                            if (callback != null) {
                                callback.onOpenStart();
                            }

                            // May return without opening, either because the front camera is
                            // already open or because activity is null; onOpenEnd still follows.
                            startFrontCamera(activity);

                            if (callback != null) {
                                callback.onOpenEnd();
                            }
                        } else {
                            ToastUtils.showShort(R.string.permission_camera_deny);
                        }
                    }
                });
    }


    public void openFrontCamera(final Activity activity) {
        openFrontCamera(activity, null);
    }

    /**
     * Same flow as openFrontCamera but targets the back camera.
     */
    public void openBackCamera(final Activity activity, final OpenCallback callback) {
        PermissionManager.getInstance()
                .requestCameraPermission(activity, new PermissionManager.PermissionResultCallback() {
                    @Override
                    public void onResult(boolean requestResult) {
                        if (requestResult) {

                            if (callback != null) {
                                callback.onOpenStart();
                            }

                            startBackCamera(activity);

                            if (callback != null) {
                                callback.onOpenEnd();
                            }
                        } else {
                            ToastUtils.showShort(R.string.permission_camera_deny);
                        }
                    }
                });
    }

    public void openBackCamera(final Activity activity) {
        openBackCamera(activity, null);
    }

    /**
     * Does nothing when the device reports no front camera, leaving any current camera open. If
     * Camera.open throws after releaseCamera, the exception is logged, a toast is shown, and
     * camera stays null.
     */
    private void startFrontCamera(Activity activity) {
        if (isFrontOpened() || activity == null) { // 前置相机已经打开，则直接返回，不在做重复的打开动作
            return;
        }

        try {
            if (settings.hasFrontCamera) {
                // The held camera is released first, so only one instance is ever open; opening a
                // camera that is still held throws.
                releaseCamera();
                camera = Camera.open(CameraUtils.findFrontCamera());
                // Must run before configureCamera, because isFrontOpened and
                // updateDisplayOrientation read facing and sensor orientation from cameraInfo.
                Camera.getCameraInfo(CameraUtils.findFrontCamera(), cameraInfo);
                configureCamera(activity, camera);
            }

        } catch (Exception e) {
            LogReporter2.logModule("camera", e.getMessage());
            ToastUtils.showShort("相机不可用，请检查相机权限");
        }
    }

    /**
     * Mirrors startFrontCamera but uses the back camera's id and the hasBackCamera flag.
     */
    private void startBackCamera(Activity activity) {
        if (isBackOpened() || activity == null) { // 后置相机已经打开，则直接返回，不在做重复的打开动作
            return;
        }

        try {
            if (settings.hasBackCamera) {
                releaseCamera();
                camera = Camera.open(CameraUtils.findBackCamera());
                Camera.getCameraInfo(CameraUtils.findBackCamera(), cameraInfo);
                configureCamera(activity, camera);
            }

        } catch (Exception e) {
            LogReporter2.logModule("camera", e.getMessage());
            ToastUtils.showShort("相机不可用，请检查相机权限");
        }
    }

    /**
     * Switches sides by going through the permission flow again: back goes to front, front goes to
     * back. With no camera open, nothing happens.
     */
    public void reopenCamera(Activity activity) {
        if (isBackOpened()) {
            openFrontCamera(activity);
        } else if (isFrontOpened()) {
            openBackCamera(activity);
        }
    }

    /**
     * previewing becomes true only if both calls succeed. On an exception the stack trace is
     * printed and the flag keeps its old value.
     */
    public void startPreview(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the JPEG callback is passed; shutter, raw and postview are null. Android stops the
     * preview after a capture, so the flag is cleared and startPreview must run again before the
     * next shot.
     */
    public void takePicture(Camera.PictureCallback callback) {
        try {
            if (camera != null && previewing) {
                camera.takePicture(null, null, null, callback);
                previewing = false;
            }
        } catch (Exception e) {
            LogReporter2.logModule("camera", e.getMessage());
        }
    }

    /**
     * Reads cameraFacing, which only configureCamera sets and releaseCamera does not reset. After
     * a release this still reports the last configured side, whereas isFrontOpened also requires a
     * live camera. Before the first open, the initial -1000 makes both facing checks false.
     */
    public boolean isFrontFacing() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBackFacing() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public boolean isFrontOpened() {
        return camera != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBackOpened() {
        return camera != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Order matters: the format is applied first, then the orientation, which needs cameraInfo to
     * be filled already, and cameraFacing is recorded last.
     */
    private void configureCamera(Activity activity, Camera camera) {
        if(null == camera) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        camera.setParameters(parameters);

        updateDisplayOrientation(activity);
        cameraFacing = cameraInfo.facing;
    }

    /**
     * Worked example for the front camera: sensor 270 and display rotation 0 give (360 - 270 %
     * 360) % 360 = 90, so displayOrientation is 90. For the back camera: sensor 90 and rotation 90
     * give (90 - 90 + 360) % 360 = 0.
     */
    private void updateDisplayOrientation(Activity activity) {
        if (camera == null)
            return;

        // A rotation value not matched by any case leaves degrees at 0.
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int rotate = 0;
        if (isFrontOpened()) {
            // The front formula subtracts from 360 to undo the mirrored front preview.
            rotate = (360 - (degrees + cameraInfo.orientation) % 360) % 360;

            displayOrientation = rotate;
        } else {
            rotate = (cameraInfo.orientation - degrees + 360) % 360;

            // The back camera's angle is stored negated to match getDisplayOrientation's contract,
            // while the positive value is what goes to setDisplayOrientation.
            displayOrientation = -rotate;
        }

        camera.setDisplayOrientation(rotate);
    }

    /**
     * 预览显示角度，后置相机时为负值
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }


    /**
     * Sorts the caller's list in place using SizeComparator. First pass: among sizes at least
     * targetWidth wide, keep the one whose width/height ratio is closest to the target. Strict <
     * means the earlier size in sorted order wins a tie, and an exact match ends the scan.
     * Example: target 720x1280 has ratio 0.5625; 640x480 is skipped as too narrow, and 1280x720
     * (ratio 1.778, gap 1.215) is taken if nothing closer follows. An empty list returns (0, 0).
     */
    public Pair<Integer, Integer> chooseBestPreviewSize(List<Camera.Size> previewSizes, int targetWidth, int targetHeight) {
        Collections.sort(previewSizes, new CameraUtils.SizeComparator());
        float targetRatio = (targetWidth * 1.0f) / (float) targetHeight;
        float bestRatioGap = 999999.0f;

        int bestWidth = 0;
        int bestHeight = 0;

        for (int i = 0; i < previewSizes.size(); ++i) {
            Camera.Size size = previewSizes.get(i);
            if (size.width < targetWidth) {
                continue; // 预览尺寸太小
            }

            int w = size.width;
            int h = size.height;

            float ratio = (float) w / (float) h;
            float gap = Math.abs(ratio - targetRatio);

            if (gap < bestRatioGap) {
                bestRatioGap = gap;
                bestWidth = w;
                bestHeight = h;

                if (gap == 0) { // 找到了最适合的预览尺寸，则直接返回
                    break;
                }
            }
        }

        // Runs only when every size is narrower than targetWidth. Width is then ignored, and
        // because bestRatioGap is still 999999, any finite gap qualifies. With <=, the last size
        // in sorted order wins a tie.
        if (bestWidth == 0) { // 如果都没有找到，则寻找最接近的地方
            for (Camera.Size size : previewSizes) {
                int w = size.width;
                int h = size.height;
                float ratio = (float) w / (float) h;
                float gap = Math.abs(ratio - targetRatio);

                if (gap <= bestRatioGap) {
                    bestRatioGap = gap;
                    bestWidth = w;
                    bestHeight = h;
                }
            }
        }

        return new Pair<>(bestWidth, bestHeight);
    }


    /**
     * 关闭相机
     */
    public void releaseCamera() {
        // previewing is cleared even when no camera is held. The preview callback is detached and
        // preview stopped before release, and nulling camera makes both opened checks false.
        // cameraFacing and cameraInfo keep their last values.
        previewing = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
