package com.obvalia;

import android.content.Context;
import android.os.Looper;

import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.RuntimeMode;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Map;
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

    /** Runs the main looper until done holds (30 s at most: a loaded machine answers slowly). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** The seed's account with this phone (password 123456) signs in through the app's account service. */
    public static void signIn(String phone) throws InterruptedException {
        boolean[] done = {false};
        com.alvevel.spelling.app.AppServices.getAccountManager().getService().loginWithPhone("86", phone, "123456", 1, (ok, code, msg) -> done[0] = ok);
        await(() -> done[0]);
    }

    /**
     * Runs the main looper until no started HttpTask is unfinished, twice 300 ms apart, so that late
     * answers of the start-up calls (dispatch among them) can no longer move the hosts.
     */
    public static void settle() throws Exception {
        Field all = HttpTask.class.getDeclaredField("allTasks");
        Field runner = HttpTask.class.getDeclaredField("runner");
        all.setAccessible(true);
        runner.setAccessible(true);
        BooleanSupplier quiet = () -> {
            try {
                for (HttpTask task : new ArrayList<>(((Map<HttpTask, ?>) all.get(null)).keySet())) {
                    if (task != null && runner.get(task) != null) return false;
                }
                return true;
            } catch (ConcurrentModificationException | IllegalAccessException e) {
                return false;
            }
        };
        await(quiet);
        Thread.sleep(300);
        await(quiet);
    }

    /**
     * The paths a process works out once (PathManager's, FileProvider's roots) are worked out again
     * for this test's phone: Robolectric gives each test new storage folders within one process.
     */
    public static void freshPaths() throws Exception {
        com.obvalia.utils.PathManager paths = com.obvalia.utils.PathManager.getInstance();
        for (java.lang.reflect.Field f : paths.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(paths, null);
            }
        }
        paths.setContext(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
