/*
 * Checks under Robolectric that, once the loopback server is up, the push connection's install id
 * ends up kept in a file in the persistent directory, and that the server recorded a call on the
 * installid route for this app's package.
 */
package cn.weldalor.push;

import com.obvalia.Loopback;
import com.obvalia.utils.PathManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import appserver.AppServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** The push connection's first install id comes from the install URL the app gives it, and is kept. */
    @Test
    public void installIdIsFetchedFromTheInstallUrlAndKept() throws Exception {
        AppServer server = Loopback.server();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The persistent directory string is joined directly to the package name, with no
        // separator added here, and then the .install_id_new suffix is appended.
        File kept = new File(PathManager.getInstance().getPersistentDir() + pkg + ".install_id_new");
        Loopback.await(kept::exists);
        // The whole call log is the assertion message, so a failure prints every recorded call.
        assertTrue(server.calls.toString(), server.calls.stream().anyMatch(c -> c.endsWith(" /klian/route/installid/" + pkg)));
    }
}
