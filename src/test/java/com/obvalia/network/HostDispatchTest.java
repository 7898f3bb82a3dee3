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

@RunWith(RobolectricTestRunner.class)
public class HostDispatchTest {

    /** J68: the app's init asks dispatch, whose answer picks the API host and the push route; a host that fails is switched away from. */
    @Test
    public void dispatchPicksHostAndFailureSwitchesIt() throws Exception {
        AppServer server = Loopback.server();
        Loopback.await(() -> "api-two.host.example".equals(DomainManager.getCurrentHost()));
        assertNotNull(DomainManager.getCurrentEndpoint());
        assertEquals("127.0.0.1", DomainManager.getCurrentEndpoint().hostIp);

        int calls = server.calls.size();
        server.setHostDown("api-two.host.example", true);
        try {
            boolean[] done = {false};
            new JsonHttpTask("/account/register_guest", NetworkClient.getInstance(), new JSONObject(),
                    task -> done[0] = true).start();
            Loopback.await(() -> done[0]);
            assertEquals("api.host.example", DomainManager.getCurrentHost());
        } finally {
            server.setHostDown("api-two.host.example", false);
        }
        // The switch goes to a dispatched host, never to a built-in IP.
        for (String call : server.calls.subList(calls, server.calls.size())) {
            for (String ip : DomainManager.ipHosts) assertFalse(call, call.startsWith(ip + " /klian/account"));
        }
    }
}
