/*
 * Tests PermissionManager's camera request on a real landing screen. A denied system result,
 * passed back through the screen's onRequestPermissionsResult, reaches the callback as false. Once
 * the permission is granted, a second request answers true straight away, and ToastUtils' text is
 * captured by Robolectric's toast shadow.
 */
package com.obvalia.utils.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alvevel.spelling.account.landing.LandingActivity;
import com.obvalia.Loopback;
import com.obvalia.utils.toast.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** A denied camera request answers false through the screen; once granted it answers true at once; a toast shows on the screen. */
    @Test
    public void deniedThenGrantedAndAToast() throws Exception {
        Loopback.server();
        LandingActivity screen = Robolectric.buildActivity(LandingActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        PermissionManager.getInstance().requestCameraPermission(screen, answers::add);
        // The shadow keeps the last permission request the screen made; its first entry must be
        // the camera permission.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Request code 1 and a denied result go back through the screen, which hands them on so
        // the callback receives false.
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is already granted, so the callback runs during this call and the list
        // becomes false, true.
        PermissionManager.getInstance().requestCameraPermission(screen, answers::add);
        assertEquals(List.of(false, true), answers);

        ToastUtils.showShort("Camera ready");
        assertEquals("Camera ready", ShadowToast.getTextOfLatestToast());
    }
}
