/*
 * Checks the web page's audio bridge module by reusing PayShareJobsTest's setup, so each test runs
 * against a WebViewActivity opened on the game page and sends bridge calls through it. Playback
 * relies on a media entry registered with ShadowMediaPlayer. Recording relies on writing the
 * temporary file the recorder reads, then stopping to get an upload URL back.
 */
package com.alvevel.spelling.navigation;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;

import com.alvevel.spelling.app.AppServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

import cn.cydevex.web.VoicePlayer;
import cn.cydevex.web.PlayState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * A PayShareJobsTest instance used only as a helper; its setUp and call methods supply the
     * page and the bridge.
     */
    private PayShareJobsTest page;

    @Before
    public void setUp() throws Exception {
        page = new PayShareJobsTest();
        // JUnit does not run another class's @Before for this test, so setUp is called by hand.
        page.setUp();
    }

    /** The page plays a voice clip by URL through VoicePlayer and stops it. */
    @Test
    public void pagePlaysAndStopsAudio() throws Exception {
        String url = "https://m.app.example/voice/hello.mp3";
        // Registers the URL's data source with a 3000 ms duration and a 100 ms preparation delay,
        // so the shadow player has info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3_000, 100));
        page.call("audio", "start", "{\"url\":\"" + url + "\"}");
        // Idling 500 ms covers the 100 ms preparation delay, so the player has started before the
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PlayState.kPlaying, VoicePlayer.getInstance().getState());
        // The state is read with no idle after stop, so VoicePlayer must reach kIdle within the
        // call.
        page.call("audio", "stop", "{}");
        assertEquals(PlayState.kIdle, VoicePlayer.getInstance().getState());
    }

    /** The page records a clip (the microphone writes it), stops, and gets the URL of the uploaded clip. */
    @Test
    public void pageRecordsAndGetsUploadedClip() throws Exception {
        // Recording needs the microphone permission granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(page.callAndWait("audio", "startRecord", "{}").contains("\"data\":{}"));
        // Writes the recorder's temporary file in the data directory as the microphone would,
        // starting with the AMR header.
        try (FileOutputStream mic = new FileOutputStream(AppServices.getPathManager().getDataDir() + "record.amr.tmp")) {
            mic.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
        Thread.sleep(600); // a clip shorter than 500 ms is dropped
        String reply = page.callAndWait("audio", "stopRecord", "{}");
        // The reply must carry an https URL naming record.amr; the reply itself is the failure
        // message.
        assertTrue(reply, reply.contains("\"url\":\"https:") && reply.contains("record.amr"));
    }
}
