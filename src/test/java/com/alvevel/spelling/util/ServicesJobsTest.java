/*
 * Checks that building the splash screen under Robolectric makes the app send a device report to
 * the loopback server, then reads that report's nested device and app_setup maps.
 */
package com.alvevel.spelling.util;

import android.os.Build;

import com.alvevel.spelling.activity.SplashActivity;
import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;

/**
 * Runs a single test, which starts its own server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** The splash's start-up sends the device report; the use_oaid_sdk gate is on and the OAID SDK answers "not supported". */
    @Test
    @SuppressWarnings("unchecked")
    public void startUpReportsTheDevice() throws Exception {
        AppServer server = Loopback.server();
        // setup runs the splash through create, start and resume, and that start-up sends the
        // report.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Loopback.await(() -> server.statistics.stream().anyMatch(r -> r.containsKey("device")));
        // Takes the first statistics record that has a device entry; the wait above makes sure at
        // least one exists.
        Map<String, Object> report = server.statistics.stream().filter(r -> r.containsKey("device")).findFirst().get();
        Map<String, Object> device = (Map<String, Object>) report.get("device");
        Map<String, Object> setup = (Map<String, Object>) report.get("app_setup");
        assertEquals(Build.MODEL, device.get("model"));
        assertEquals("Android", device.get("os"));
        assertEquals("", device.get("oaid"));
        // The package reported must match the application id.
        assertEquals("com.alvevel.spelling", setup.get("package"));
    }
}
