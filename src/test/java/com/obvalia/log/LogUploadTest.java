/*
 * Sends one alert through LogHelper and waits until AppServer has both the message in its log and
 * a call to the report endpoint on the stats host. PathManager, the current account record and
 * LogReporter2 are set up before the alert is logged. LogReporter2 is given the stats base URL
 * that the final assertion checks.
 */
package com.obvalia.log;

import com.obvalia.Loopback;
import com.obvalia.account.AccountManager;
import com.obvalia.account.DefaultAccountEnvironment;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.RuntimeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /** An alert logged through the library reaches the log server. */
    @Test
    public void alertIsUploaded() throws Exception {
        AppServer server = Loopback.server();
        PathManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        RuntimeMode.currentRecord = AccountManager.getInstance(new DefaultAccountEnvironment());
        LogReporter2.init(RuntimeEnvironment.getApplication(), "https://stats.host.example/klian");
        LogHelper.log("spelling", "word list failed to load");
        // The stand-in records the call once it has answered, just after the log itself.
        Loopback.await(() -> server.logs.toString().contains("word list failed to load")
                && server.calls.stream().anyMatch(call -> call.endsWith("/report/log/data")));
        // The exact host-and-path string confirms that the report went to the base URL given to
        // init.
        assertTrue(server.calls.contains("stats.host.example /klian/report/log/data"));
    }
}
