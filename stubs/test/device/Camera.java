// Stand-in for the device's cameras under Robolectric's Camera: a back and a front camera that
// look at a picture FILE (Start's `camera FILE`); a shot hands that file's JPEG bytes to the
// picture callback once the preview has run, as a capture does. Not a camera driver.
package device;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(android.hardware.Camera.class)
public class Camera extends ShadowCamera {
    /** What the cameras see: a JPEG file. */
    private static File scene;
    @RealObject
    private android.hardware.Camera camera;

    /** The phone's back (id 0) and front (id 1) cameras, mounted upright, see the picture in the file. */
    public static void sees(File file) {
        scene = file;
        ShadowPackageManager features = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        features.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        features.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        addCameraInfo(0, back);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        addCameraInfo(1, front);
    }

    /** A capture stops the preview; its callbacks come on the camera's looper, the JPEG one with the scene. */
    @Implementation
    protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                               android.hardware.Camera.PictureCallback postview, android.hardware.Camera.PictureCallback jpeg) {
        if (!isPreviewing()) throw new RuntimeException("takePicture failed");
        stopPreview();
        byte[] picture;
        try {
            picture = scene == null ? new byte[0] : Files.readAllBytes(scene.toPath());
        } catch (IOException e) {
            throw new RuntimeException("takePicture failed", e);
        }
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }
}
