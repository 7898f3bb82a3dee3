package com.alvevel.spelling.app;

import org.koin.core.context.GlobalContextExtKt;

import java.lang.reflect.Field;
import java.util.Map;

import appserver.AppServer;
import cn.weldalor.push.PushThread;
import cn.weldalor.push.a.PushManager;
import com.obvalia.account.AccountManager;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.RuntimeMode;

/**
 * The Application the manifest names, as each test creates it (robolectric.properties): the
 * app-server stand-in is started first, so the app's start-up requests reach loopback, and what a
 * previous test started in this JVM and a new process would not have is released: the Koin
 * context, the account session, the device info (whose preferences hold the account and the
 * visitor flag), the push connection, the app's chat manager and the HTTP tasks left unfinished.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        try {
            AppServer.start();
            PushThread push = (PushThread) release(PushManager.class, "thread");
            if (push != null) push.quit();
            release(AccountManager.class, "sessionHolder");
            RuntimeMode.helper = null; // the device info, and the preferences, of the previous test's Application
            Field tasks = HttpTask.class.getDeclaredField("allTasks");
            tasks.setAccessible(true);
            ((Map<?, ?>) tasks.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        GlobalContextExtKt.stopKoin();
        // A commit that a previous test's thread left waiting on a disk write, which Robolectric's
        // reset dropped, holds its owner's lock for good (the X5 SDK's config, which start-up locks):
        // its wait is ended.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("SharedPreferencesImpl$EditorImpl") && frame.getMethodName().endsWith("commit")
                        && thread.getKey().getState() == Thread.State.WAITING) {
                    thread.getKey().interrupt();
                    break;
                }
            }
        }
        super.onCreate();
        try {
            // AppServices can only be loaded once the app is set up; the chat manager is set up on first use.
            release(AppServices.class, "chatManager");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object release(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }
}
