package com.obvalia;

import android.content.Context;
import android.os.Looper;

import com.obvalia.network.NetworkClient;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.RuntimeMode;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import appserver.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test set-up: the app-server stand-in with the host setting on, and the library's context. */
public final class Loopback {
    public static AppServer server() throws Exception {
        AppServer server = AppServer.start();
        Context app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        RuntimeMode.helper = null;
        NetworkClient.getInstance(app).setBaseUrl("https://api.host.example/klian");
        return server;
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }
}
