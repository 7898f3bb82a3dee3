/*
 * Tests PathManager, FileUtils and DeviceUtils together. It checks that every app directory
 * exists, that a directory is copied with its contents and then deleted along with itself, and
 * that the device id is stored in shared preferences and read back after the static cache is
 * cleared.
 */
package com.obvalia.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** The app's directories are made where the app reads them; a directory copied then deleted; the device id is kept across a restart. */
    @Test
    public void pathsFilesAndDeviceIdAreKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PathManager paths = PathManager.getInstance();
        for (String dir : new String[]{paths.getPicDir(), paths.getCacheDir(), paths.getVoiceDir(), paths.getWebDir(),
                paths.getDataDir(), paths.getPersistentDir(), paths.getFilesDir()}) {
            // The path is the assertion message, so a failure names the missing directory.
            assertTrue(dir, new File(dir).isDirectory());
        }

        File words = new File(paths.getDataDir(), "words");
        words.mkdirs();
        Files.write(new File(words, "cat.txt").toPath(), "cat".getBytes());
        File copy = new File(paths.getCacheDir(), "words");
        // The target is created first, and copyDirectory puts the files inside it, so cat.txt ends
        // up at copy/cat.txt.
        copy.mkdirs();
        FileUtils.copyDirectory(words, copy);
        assertEquals("cat", new String(Files.readAllBytes(new File(copy, "cat.txt").toPath())));
        FileUtils.deleteRecursively(copy);
        assertFalse(copy.exists());

        Field cached = DeviceUtils.class.getDeclaredField("cachedDeviceId");
        cached.setAccessible(true);
        // Clearing the cached id makes getDeviceId go past the cache.
        cached.set(null, null);
        String id = DeviceUtils.getDeviceId(app);
        // The id is stored in the "common" preferences under device_id; mode 0 is private.
        assertEquals(id, app.getSharedPreferences("common", 0).getString("device_id", null));
        cached.set(null, null); // the next start
        // With the cache cleared again, the same id must come back from the stored preference.
        assertEquals(id, DeviceUtils.getDeviceId(app));
    }
}
