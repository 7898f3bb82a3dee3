package cn.cydevex;

import com.obvalia.network.NetworkClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import java.io.OutputStream;
import java.time.Duration;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import cn.cydevex.grayfeature.FeatureConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature gates: a failed refresh keeps the flags the last good fetch gave. */
@RunWith(RobolectricTestRunner.class)
public class FeatureConfigTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aFailedFetchKeepsTheKnownFlags() throws Exception {
        AtomicInteger status = new AtomicInteger(200);
        AtomicInteger fetches = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appconfig/feature_check/list", exchange -> {
            byte[] out = ("{\"ret\":1,\"data\":{\"ent\":{\"featurelist\":"
                    + "[{\"featurename\":\"shop\",\"status\":1}]}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
            fetches.incrementAndGet();
        });
        server.start();
        NetworkClient.getInstance(RuntimeEnvironment.getApplication())
                .setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
        FeatureConfig config = FeatureConfig.getInstance();

        config.init(RuntimeEnvironment.getApplication());
        PagedListTest.waitFor(() -> config.findFeature("shop") != null);
        assertTrue(config.findFeature("shop").second);

        status.set(500);
        config.init(RuntimeEnvironment.getApplication());
        PagedListTest.waitFor(() -> fetches.get() == 2);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(true, config.findFeature("shop").second);
    }
}
