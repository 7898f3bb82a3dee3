/*
 * Checks that AbTestManager asks the server's A/B list endpoint for a set of cases only until it
 * holds the answer. The first request completes asynchronously, so the test waits on the main
 * looper. The second request must call back synchronously from the cache and add no call to that
 * endpoint.
 */
package com.alvevel.spelling.util.abtest;

import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** A/B cases come from the stand-in once, then from the cache by case name. */
    @Test
    public void casesAreFetchedOnceThenServedFromTheCache() throws Exception {
        AppServer server = Loopback.server();
        ArrayList<String> cases = new ArrayList<>(List.of("home_card"));
        boolean[] done = {false, false};
        AbTestManager.getInstance().requestCases(cases, () -> done[0] = true);
        Loopback.await(() -> done[0]);
        // Calls are counted by path suffix, so the host they went to does not matter.
        long asked = server.calls.stream().filter(c -> c.endsWith("/base/abtest/picturebook/common/list")).count();
        assertTrue(asked >= 1);
        AbTestManager.getInstance().requestCases(cases, () -> done[1] = true);
        // There is no await here, because done[1] must already be set when requestCases returns.
        assertTrue(done[1]);
        assertEquals(asked, server.calls.stream().filter(c -> c.endsWith("/base/abtest/picturebook/common/list")).count());
    }
}
