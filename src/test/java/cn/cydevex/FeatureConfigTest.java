/*
 * Runs FeatureConfig against the loopback app server. A first init loads the flags. Then the list
 * path is made to fail and init runs again, and a flag loaded earlier must still hold its value.
 */
package cn.cydevex;

import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import java.time.Duration;

import appserver.AppServer;
import cn.cydevex.grayfeature.FeatureConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature gates: flags come from the app server; a failed refresh keeps the ones already known. */
@RunWith(RobolectricTestRunner.class)
public class FeatureConfigTest {
    @Test
    public void aFailedFetchKeepsTheKnownFlags() throws Exception {
        AppServer server = Loopback.server();
        FeatureConfig config = FeatureConfig.getInstance();

        config.init(RuntimeEnvironment.getApplication());
        // The fetch completes asynchronously, so the test polls until a flag is known.
        Loopback.await(() -> config.findFeature("shop") != null);
        assertTrue(config.findFeature("shop").second);
        assertFalse(config.findFeature("sea_world").second);

        // The failure is switched on inside try/finally, so the path works again for any later use
        // of the same server.
        server.setPathFailing("/appconfig/feature_check/list", true);
        try {
            int calls = server.calls.size();
            config.init(RuntimeEnvironment.getApplication());
            // A new recorded call confirms that the failing request was actually made.
            Loopback.await(() -> server.calls.size() > calls);
            // Thirty rounds of 10 ms real sleep plus 20 ms of main-looper time give the failed
            // response time to reach both threads before the check.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } finally {
            server.setPathFailing("/appconfig/feature_check/list", false);
        }
        // second is the flag's value, so "shop" stays true despite the failed refresh.
        assertEquals(true, config.findFeature("shop").second);
    }
}
