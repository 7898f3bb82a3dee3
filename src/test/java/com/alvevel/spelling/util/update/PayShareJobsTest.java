/*
 * Runs the app update flow. ApkUpdateManager checks for a new version, the test polls until
 * UpdateInfo.load returns the stored answer, and downloadOrInstall fetches the APK and starts an
 * install intent. Storage permissions, the install permission and recomputed storage paths are set
 * up first, so the download can write its file and the installer can be started.
 */
package com.alvevel.spelling.util.update;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest {

    /** The version check offers the published version; its APK is downloaded from the stand-in and handed to the installer. */
    @Test
    public void updateIsOfferedDownloadedAndInstalled() throws Exception {
        Loopback.server();
        Loopback.settle();
        // Recomputes the cached paths, because Robolectric gives this test new storage folders.
        Loopback.freshPaths();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        ApkUpdateManager.getInstance().checkForUpdate();
        // UpdateInfo.load returns null until the check has stored an answer, so the test polls it.
        Loopback.await(() -> AppUpdateChecker.UpdateInfo.load() != null);
        AppUpdateChecker.UpdateInfo info = AppUpdateChecker.UpdateInfo.load();
        assertEquals("9.9.0", info.verName);

        ApkUpdateManager.getInstance().downloadOrInstall(info.url);
        // This is checked straight after the call, so the downloading flag must be set before any
        // network answer arrives.
        assertTrue(ApkUpdateManager.getInstance().isDownloading());
        Loopback.await(() -> !ApkUpdateManager.getInstance().isDownloading());
        Intent install = null;
        // Drains every activity started on the application and keeps the last one, which is
        // expected to be the install intent.
        for (Intent next; (next = shadowOf(current.getApplication()).getNextStartedActivity()) != null; ) install = next;
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
