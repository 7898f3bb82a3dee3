package com.alvevel.spelling.app;

import org.koin.core.context.GlobalContextExtKt;

import appserver.AppServer;

/**
 * The Application the manifest names, as each test creates it (robolectric.properties): the
 * app-server stand-in is started first, so the app's start-up requests reach loopback, and the
 * Koin context a previous test started in this JVM is released, as a new process would have none.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        try {
            AppServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        GlobalContextExtKt.stopKoin();
        super.onCreate();
    }
}
