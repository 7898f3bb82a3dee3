package com.alvevel.spelling.setting.view;

import com.alvevel.spelling.util.update.AppUpdateChecker;
import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import appserver.MediaPayApi;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest {

    /** Settings takes the version check's answer; with no newer version it gets no update info and says so without crashing. */
    @Test
    public void settingsTakesNoUpdateAnswer() throws Exception {
        appserver.AppServer server = Loopback.server();
        Loopback.settle();
        MediaPayApi.publish("com.alvevel.spelling_android", "0", "alert");
        try {
            // Only calls made after this count are searched, so an earlier test's version check
            // cannot end the wait.
            int before = server.calls.size();
            Robolectric.buildActivity(SettingsActivity.class).setup();
            Loopback.await(() -> server.calls.subList(before, server.calls.size()).toString().contains("/appconfig/version_check"));
            // Seeing the request only shows it was sent, so settling again gives its answer time
            // to be handled before canUpdate is read.
            Loopback.settle();
            assertFalse(AppUpdateChecker.getInstance().canUpdate);
        } finally {
            // Clearing the published answer in finally keeps it from reaching later tests, even
            // when the assertion fails.
            MediaPayApi.publish("com.alvevel.spelling_android", null, null);
        }
    }
}
