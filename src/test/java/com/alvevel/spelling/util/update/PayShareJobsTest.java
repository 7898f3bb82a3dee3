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

    /** J53: the version check offers the published version; its APK is downloaded from the stand-in and handed to the installer. */
    @Test
    public void updateIsOfferedDownloadedAndInstalled() throws Exception {
        Loopback.server();
        Loopback.settle();
        freshPaths();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        ApkUpdateManager.getInstance().checkForUpdate();
        Loopback.await(() -> AppUpdateChecker.UpdateInfo.load() != null);
        AppUpdateChecker.UpdateInfo info = AppUpdateChecker.UpdateInfo.load();
        assertEquals("9.9.0", info.verName);

        ApkUpdateManager.getInstance().downloadOrInstall(info.url);
        assertTrue(ApkUpdateManager.getInstance().isDownloading());
        Loopback.await(() -> !ApkUpdateManager.getInstance().isDownloading());
        Intent install = null;
        for (Intent next; (next = shadowOf(current.getApplication()).getNextStartedActivity()) != null; ) install = next;
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * The paths a process works out once (PathManager's, FileProvider's roots) are worked out again
     * for this test's phone: Robolectric gives each test new storage folders within one process.
     */
    static void freshPaths() throws Exception {
        com.obvalia.utils.PathManager paths = com.obvalia.utils.PathManager.getInstance();
        for (java.lang.reflect.Field f : paths.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(paths, null);
            }
        }
        paths.setContext(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
