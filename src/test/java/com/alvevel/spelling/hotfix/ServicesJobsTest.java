/*
 * Runs the hotfix flow end to end against the loopback app server. It covers the start-up config
 * request, the download of an offered patch, the hand-off to Tinker's patch service, and the
 * reports sent back for each stage. The test runs inside RoomyDevice, which reports enough memory
 * for the app's pre-patch check and clears Tinker's and HotfixManager's static install state, so
 * setup runs again in each fresh application. The reports are read from the server's statistics
 * records by reported(), and each stage is awaited before the next one is driven by hand.
 */
package com.alvevel.spelling.hotfix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.alvevel.spelling.app.TestApplication;
import com.obvalia.Loopback;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import appserver.AppServer;
import appserver.ServiceApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * This test's application is RoomyDevice instead of the default one, so the memory class and the
 * cleared statics are in place before the app attaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServicesJobsTest.RoomyDevice.class)
public class ServicesJobsTest {
    /**
     * The app on a device whose heap (256 MB) passes the app's own check before a patch, in a new
     * process: Tinker and the hotfix manager install again (a previous test's stay static).
     */
    public static class RoomyDevice extends TestApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The memory class is set before super.attachBaseContext, because the application's
            // setup runs from there and reads it.
            shadowOf((ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
            try {
                // Each pair names a class and a static field to reset, so Tinker and the hotfix
                // manager install as if in a new process.
                for (String[] f : new String[][]{{"com.tencent.tinker.lib.tinker.Tinker", "sInstance"},
                        {"com.tencent.tinker.lib.tinker.Tinker", "sInstalled"}, {HotfixManager.class.getName(), "installed"}}) {
                    Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                    field.setAccessible(true);
                    // Boolean flags are reset to false and the instance field to null.
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.attachBaseContext(base);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True once the server has recorded a statistics entry with business "app_hotfix" and the
     * given status.
     */
    private static boolean reported(AppServer server, String status) {
        for (Map<String, Object> report : server.statistics) {
            if ("app_hotfix".equals(report.get("business")) && status.equals(report.get("status"))) return true;
        }
        return false;
    }

    /** Start-up asks for a patch and, offered none, downloads nothing; an offered patch is downloaded, checked, handed to Tinker and reported. */
    @Test
    public void offeredPatchIsDownloadedHandedToTinkerAndReported() throws Exception {
        AppServer server = Loopback.server();
        // Start-up requests the hotfix config on its own; settling lets that request finish before
        // the directory is checked.
        Loopback.await(() -> server.calls.stream().anyMatch(c -> c.endsWith("/base/app/hotfix/config")));
        Loopback.settle();
        File dir = new File(app.getFilesDir(), "hotfix");
        // With no patch offered, nothing was written to the hotfix directory.
        assertEquals(0, dir.list().length);

        // The data directory reports 1000 blocks, 500 of them free and available, so the download
        // is not refused for lack of space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        // The patch is offered under id 7 for this package's name with "_android" appended; the
        // app names the downloaded file from the id, 7.apk.
        ServiceApi.offerHotfix(server, app.getPackageName() + "_android", 7, "a patch".getBytes(StandardCharsets.UTF_8));
        HotfixManager.fetchHotfixConfig(app);
        // Status "1" is reported once the patch has been downloaded and checked.
        Loopback.await(() -> reported(server, "1"));
        String patch = new File(dir, "7.apk").getPath();
        // The first service started is Tinker's foreground keeper and is discarded, so the next
        // one is the patch service.
        shadowOf(app).getNextStartedService(); // Tinker's foreground keeper
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TinkerPatchService.class.getName(), service.getComponent().getClassName());
        assertEquals(patch, TinkerPatchService.getPatchPathExtra(service));

        // Tinker's patch process reports success: the load id; the next start loads it: the apply id.
        PatchResult result = new PatchResult();
        result.isSuccess = true;
        result.rawPatchFilePath = patch;
        // The success result is given to the app's result service directly, standing for Tinker's
        // patch process finishing.
        Robolectric.buildService(HotfixResultService.class).create().get().onPatchResult(result);
        Loopback.await(() -> reported(server, "2"));
        // A successful load, with a cost of 10, is reported through Tinker's load reporter; this
        // produces status "3" and stores the applied id.
        Tinker.with(app).getLoadReporter().onLoadResult(dir, ShareConstants.ERROR_LOAD_OK, 10);
        Loopback.await(() -> reported(server, "3"));
        assertEquals(7L, HotfixUtils.getApplyId(app));
    }
}
