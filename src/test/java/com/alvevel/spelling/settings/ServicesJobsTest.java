package com.alvevel.spelling.settings;

import android.widget.TextView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.landing.LandingActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.navigation.WebPageController;
import com.obvalia.Loopback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    private AppServer server;

    /** A new process: no online config or resource downloader yet (a previous test's stay static). */
    @Before
    public void newProcess() throws Exception {
        server = Loopback.server();
        for (String name : new String[]{"onlineConfig", "resourceDownloader"}) {
            Field field = AppServices.class.getDeclaredField(name);
            field.setAccessible(true);
            // A static field ignores the target object, so null is passed; this drops what an
            // earlier test left in the field.
            field.set(null, null);
        }
    }

    /** The online config is fetched; its values reach their readers and its resources are downloaded; a failed fetch keeps the cache. */
    @Test
    public void onlineConfigReachesItsReadersAndSurvivesAFailedFetch() throws Exception {
        OnlineConfig config = AppServices.getOnlineConfig();
        config.fetch();
        AppServices.getResourceDownloader().downloadAll();
        // Polling until the country file is on disk keeps the reads below from racing the
        // download.
        Loopback.await(() -> AppServices.getResourceDownloader().getCountryFile() != null
                && AppServices.getResourceDownloader().getCountryFile().exists());
        assertTrue(new WebPageController().getCurrentUrl().contains(".learning.example"));
        assertEquals("share.app.example", config.getString("share_domain"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(AppServices.getResourceDownloader().getCountryFile().toPath())).contains("United Kingdom"));

        server.setPathFailing("/appconfig/spelling/get", true);
        try {
            // Running newProcess again drops the in-memory config, so the value checked at the end
            // cannot come from the object fetched above.
            newProcess();
            // The failing fetch has reached the server only once the call count grows past this
            // value.
            int calls = server.calls.size();
            AppServices.getOnlineConfig().fetch();
            Loopback.await(() -> server.calls.size() > calls);
            Loopback.settle();
        } finally {
            // Restored in finally so the path does not stay failing for later tests if the wait
            // throws.
            server.setPathFailing("/appconfig/spelling/get", false);
        }
        assertEquals("share.app.example", AppServices.getOnlineConfig().getString("share_domain"));
    }

    /** The landing screen shows the slogan of the online config. */
    @Test
    public void landingShowsTheConfiguredSlogan() throws Exception {
        OnlineConfig config = AppServices.getOnlineConfig();
        config.fetch();
        // The screen is built only after the slogan has arrived, so the text check does not race
        // the fetch.
        Loopback.await(() -> !config.getString("slogan").isEmpty());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals("A new word every day", ((TextView) landing.findViewById(R.id.textSlogan)).getText().toString());
    }
}
