/*
 * Static helpers that report which cameras the device has, using the legacy
 * android.hardware.Camera API, plus a comparator for preview sizes. CameraSupport gathers the
 * checks into one snapshot taken when it is constructed.
 */
package com.alvevel.spelling.util.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.alvevel.spelling.app.AppController;

import java.util.Comparator;

/**
 * 摄像机相关功能工具类
 */

public class CameraUtils {

    public static boolean hasCameraFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * 是否有指定facing的摄像头
     */
    public static boolean hasCameraFacing(int facing) {
        boolean hasFacing = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first camera whose facing matches; with no cameras the loop never runs and
        // the result is false.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                hasFacing = true;
                break;
            }
        }

        return hasFacing;
    }

    /**
     * Returns the facing constant, not a camera index, or -1 when no such camera exists.
     */
    public static int findFrontCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_FRONT : -1;
    }

    public static int findBackCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_BACK : -1;
    }

    public static class CameraSupport {
        public boolean hasCameraFeature = CameraUtils.hasCameraFeature(AppController.instance().getApplication());
        /**
         * Passing -1 back into hasCameraFacing yields false because no camera reports that facing,
         * so the field is true only when a front camera exists.
         */
        public boolean hasFrontCamera = hasCameraFacing(findFrontCamera());
        public boolean hasBackCamera = hasCameraFacing(findBackCamera());
    }

    public static CameraSupport createSupport() {
        return new CameraSupport();
    }

    public static class SizeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareWidths((Camera.Size)o1, (Camera.Size)o2);
        }

        public int compareWidths(Camera.Size left, Camera.Size right) {
            // Sorts ascending by width; for example, widths 640 and 1280 give -640, which puts 640
            // first.
            return left.width - right.width;
        }
    }
}
