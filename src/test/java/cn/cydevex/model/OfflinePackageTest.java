/*
 * Tests OfflinePackageManager against the local app server that Loopback.server() returns. The
 * server publishes numbered versions of a project, getProject turns a custom-scheme link into a
 * file on disk, and ProjectCallback methods report how each request went. Each test sets the
 * account record, the path context and the log reporter, then calls OfflinePackageManager.init.
 * The callback and counting helpers write their results into one-element arrays. Lambdas passed to
 * Loopback.await poll those arrays until a condition holds.
 */
package cn.cydevex.model;

import com.obvalia.Loopback;
import com.obvalia.account.AccountManager;
import com.obvalia.account.DefaultAccountEnvironment;
import com.obvalia.log.LogReporter2;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.RuntimeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflinePackageTest {

    /** A project the server lists is downloaded and opened from disk; a newer version replaces it. */
    @Test
    public void projectIsFetchedOpenedAndUpdated() throws Exception {
        AppServer server = Loopback.server();
        RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
        PathManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        LogReporter2.init(RuntimeEnvironment.getApplication(), "https://stats.host.example/klian");
        // Version 1 is published before the manager is initialised, and its number shows up later
        // as the /1/ segment of the local path.
        server.publishOffline("spelling", 1);
        OfflinePackageManager.init(false);
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand the path back. It stays null until onAvailable reports a path that
        // exists on disk.
        String[] local = {null};
        // getProject is called again on every poll, so a download started by an earlier call can
        // finish and a later call can report the ready file.
        Loopback.await(() -> {
            OfflinePackageManager.getProject("palfishoffline://spelling/index.html", callback(local));
            return local[0] != null;
        });
        // The local path is built as /ops/, then the project name, the version number, and the
        // file path taken from the link.
        assertTrue(local[0].endsWith("/ops/spelling/1/index.html"));
        assertTrue(new String(Files.readAllBytes(new File(local[0]).toPath()), StandardCharsets.UTF_8).contains("spelling 1"));
        // Statistics reach the server asynchronously, so the test waits until they mention the
        // project id.
        Loopback.await(() -> server.statistics.toString().contains("projectid=p1001"));

        server.publishOffline("spelling", 2);
        // Two opens while the forced update downloads: each is told when it has ended.
        boolean[] updating = {false};
        int[] asked = {0}, answered = {0};
        Loopback.await(() -> {
            asked[0] += 2;
            OfflinePackageManager.getProject("palfishoffline://spelling/words.json", counting(updating, answered));
            OfflinePackageManager.getProject("palfishoffline://spelling/words.json", counting(updating, answered));
            // Polling stops once onUpdating has fired for at least one of the opens.
            return updating[0];
        });
        Loopback.await(() -> answered[0] == asked[0]);
        // Clearing the path means the next loop accepts only a path reported from now on.
        local[0] = null;
        Loopback.await(() -> {
            OfflinePackageManager.getProject("palfishoffline://spelling/words.json", callback(local));
            // Requiring /2/ stops a leftover version-1 path from ending the wait.
            return local[0] != null && local[0].contains("/2/");
        });
        assertEquals("[\"cat\",\"dog\"]", new String(Files.readAllBytes(new File(local[0]).toPath()), StandardCharsets.UTF_8));
        // The update brings the whole project, not only the file asked for: index.html sits next
        // to words.json in version 2's folder.
        assertTrue(new File(local[0].replace("words.json", "index.html")).exists());
    }

    /** A link whose query holds a "/" but whose path has none is answered as a wrong URL. */
    @Test
    public void slashOnlyInQueryIsReportedAsWrongUrl() throws Exception {
        Loopback.server();
        RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
        PathManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        LogReporter2.init(RuntimeEnvironment.getApplication(), "https://stats.host.example/klian");
        OfflinePackageManager.init(false);
        String[] failed = {null};
        // Nothing is awaited before the assertion, so onFailed must run before getProject returns.
        OfflinePackageManager.getProject("palfishoffline://spelling?from=home/words", new OfflinePackageManager.ProjectCallback() {
            @Override public void onUpdating(String projectName) { }
            @Override public void onAvailable(String projectName, String localPath) { }
            @Override public void onUpdateFinished(String project) { }
            @Override public void onDowngrade(String projectName, String url) { }
            @Override public void onFailed(String project) { failed[0] = project; }
        });
        // String.valueOf makes the failure message read null when onFailed was never called.
        assertTrue(String.valueOf(failed[0]), failed[0] != null && failed[0].contains("url wrong"));
    }

    /**
     * Sets the flag when an update starts and counts every other callback as one answer to an
     * open.
     */
    static OfflinePackageManager.ProjectCallback counting(boolean[] updating, int[] answered) {
        return new OfflinePackageManager.ProjectCallback() {
            @Override public void onUpdating(String projectName) { updating[0] = true; }
            @Override public void onAvailable(String projectName, String localPath) { answered[0]++; }
            @Override public void onUpdateFinished(String project) { answered[0]++; }
            @Override public void onDowngrade(String projectName, String url) { answered[0]++; }
            @Override public void onFailed(String project) { answered[0]++; }
        };
    }

    /**
     * Records localPath only when that file exists and ignores every other callback.
     */
    static OfflinePackageManager.ProjectCallback callback(String[] local) {
        return new OfflinePackageManager.ProjectCallback() {
            @Override public void onUpdating(String projectName) { }
            @Override public void onAvailable(String projectName, String localPath) {
                if (new File(localPath).exists()) local[0] = localPath;
            }
            @Override public void onUpdateFinished(String project) { }
            @Override public void onDowngrade(String projectName, String url) { }
            @Override public void onFailed(String project) { }
        };
    }
}
