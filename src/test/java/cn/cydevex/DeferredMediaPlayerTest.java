/*
 * Drives DeferredMediaPlayer on Robolectric's shadow player. The URL is registered with a 5000 ms
 * duration and a 100 ms preparation delay. A seek and a start issued before preparation ends must
 * take effect once the main looper runs past the delay.
 */
package cn.cydevex;

import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import cn.cydevex.media.DeferredMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio by URL through DeferredMediaPlayer, on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class DeferredMediaPlayerTest {

    @Test
    public void playsAUrlAndRunsTheActionsQueuedWhilePreparing() throws Exception {
        Uri uri = Uri.parse("https://localhost/voice/hello.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        DeferredMediaPlayer player = new DeferredMediaPlayer();

        assertTrue(player.setDataSourceAndPrepare(RuntimeEnvironment.getApplication(), uri));
        // Issued while still preparing. The next asserts show they are held back rather than
        // applied at once.
        player.seekTo(1500);
        player.start();
        assertTrue(player.isPreparing());
        assertFalse(player.isPlaying());

        // 200 ms of looper time passes the 100 ms preparation delay, which releases the queued
        // seek and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(player.isPreparing());
        assertTrue(player.isPlaying());
        assertEquals("https://localhost/voice/hello.mp3", player.getUriString());
        // At least 1500, because playback starts from the queued seek position.
        assertTrue(player.getCurrentPosition() >= 1500);

        player.pause();
        // Runs the pending main-looper tasks before the pause is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
    }
}
