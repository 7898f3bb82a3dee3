/*
 * Opens VideoPlayerActivity through the router and drives playback against Robolectric's
 * ShadowMediaPlayer. The shadow is told that the media at the path lasts 10 000 ms. A create
 * listener captures the player's shadow so its state and position can be checked after each click.
 * The open helper builds a host activity, lets the Router start an intent, and then builds the
 * player activity from that intent.
 */
package com.alvevel.spelling.util.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alvevel.spelling.R;
import com.obvalia.route.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** /app/play/video plays the path full screen; pause, seek, completion and close. */
    @Test
    public void videoPlaysPausesSeeksCompletesAndCloses() {
        String path = "/sdcard/Movies/v.mp4";
        // Without registered media info the shadow player cannot prepare this data source; the
        // 10_000 ms duration is what the label later shows as 00:10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The array cell is filled when the activity creates its player, which happens after the
        // listener is set.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        VideoPlayerActivity screen = open("/app/play/video?path=" + path);
        // Lets preparation and the start of playback run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals("00:10", ((TextView) screen.findViewById(R.id.text_duration)).getText().toString());

        screen.findViewById(R.id.img_pauseOrPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        ((VideoPlayFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment)).onSeek(0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        // onSeek above takes a fraction of the duration, so 0.5 × 10 000 ms gives 5 000 ms.
        assertEquals(5_000, player[0].getCurrentPositionRaw());
        screen.findViewById(R.id.img_pauseOrPlay).performClick();
        // Six seconds from the 5 000 ms position passes the 10 000 ms end, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player[0].getState());

        screen.findViewById(R.id.img_close).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The route without a path closes the player, as /util/open without cmp opens nothing, instead of crashing. */
    @Test
    public void videoRouteWithoutPathClosesThePlayer() {
        // The route has no path query, so the activity is expected to finish itself instead of
        // playing.
        assertTrue(open("/app/play/video").isFinishing());
    }

    private static VideoPlayerActivity open(String route) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Router.getInstance().open(host, route);
        // The intent the Router started carries the route's path to the player activity.
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }
}
