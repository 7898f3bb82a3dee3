package com.obvalia.network;

import com.obvalia.Loopback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonCallTest {
    private AppServer server;
    private NetworkClient client;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        client = NetworkClient.getInstance();
    }

    private HttpTask run(String path, JSONObject body) throws Exception {
        HttpTask[] done = {null};
        new JsonHttpTask(path, client, body, task -> done[0] = task).start();
        Loopback.await(() -> done[0] != null);
        return done[0];
    }

    /** A signed JSON call and its answer; a server error comes back with the server's ret and msg. */
    @Test
    public void signedCallRoundTripAndServerError() throws Exception {
        HttpTask ok = run("/account/register_guest", new JSONObject());
        assertTrue(ok.response.success);
        long mid = ok.response.data.getLong("mid");
        assertEquals(server.user(mid).get("token"), ok.response.data.getString("token"));

        // The app puts its session's token into every call: this start has none yet.
        HttpTask expired = run("/account/update_name", new JSONObject().put("name", "Tom"));
        assertFalse(expired.response.success);
        assertEquals(-11, expired.response.errorCode);
        assertTrue(expired.response.isTokenInvalid());
        assertEquals("login expired, please log in again", expired.response.errorMessage());
    }

    /** A network failure on the async path: the cause is reported, not error code 0. */
    @Test
    public void asyncNetworkFailureReportsItsCause() throws Exception {
        server.setHostDown("down.host.example", true);
        NetworkClient.HttpResult[] result = {null};
        client.postJsonAsync("https://down.host.example/klian/x", new JSONObject(), r -> result[0] = r);
        Loopback.await(() -> result[0] != null);
        assertFalse(result[0].success);
        assertEquals(1000, result[0].errorCode);
        assertNotNull(result[0].getException());
    }

    /** A request that can't even be built still reaches its callback, as a failure. */
    @Test
    public void unbuildableRequestStillCallsBack() throws Exception {
        HttpTask task = run("https://bad host/klian/x", new JSONObject());
        assertFalse(task.response.success);
        assertEquals(1000, task.response.errorCode);
    }
}
