package com.obvalia.network;

import com.obvalia.Loopback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HostDispatchTest {

    /** The app's init asks dispatch, whose answer picks the API host and the push route; a host that fails is switched away from. */
    @Test
    public void dispatchPicksHostAndFailureSwitchesIt() throws Exception {
        AppServer server = AppServer.start();
        Loopback.await(() -> "api-two.host.example".equals(DomainManager.getCurrentHost())
                && DomainManager.getCurrentEndpoint() != null);
        assertEquals("127.0.0.1", DomainManager.getCurrentEndpoint().hostIp);
        // The app's start-up keeps asking dispatch until the push route is known: let its last
        // answers land before a host fails, or one of them puts api-two first again.
        Loopback.settle();

        int calls = server.calls.size();
        server.setHostDown("api-two.host.example", true);
        try {
            // This call, or one that the app sends meanwhile, meets the down host first and switches it.
            post();
            assertEquals("api.host.example", DomainManager.getCurrentHost());
            assertTrue(post().response.success);
            assertTrue(server.calls.subList(calls, server.calls.size()).contains("api.host.example /klian/account/register_guest"));
        } finally {
            server.setHostDown("api-two.host.example", false);
        }
        // The switch goes to a dispatched host, never to a built-in IP.
        for (String call : server.calls.subList(calls, server.calls.size())) {
            for (String ip : DomainManager.ipHosts) assertFalse(call, call.startsWith(ip + " /klian/account"));
        }
    }

    private static HttpTask post() throws InterruptedException {
        HttpTask[] done = {null};
        new JsonHttpTask("/account/register_guest", NetworkClient.getInstance(), new JSONObject(),
                task -> done[0] = task).start();
        Loopback.await(() -> done[0] != null);
        return done[0];
    }
}
