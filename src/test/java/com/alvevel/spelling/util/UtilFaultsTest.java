/*
 * Robolectric tests of util behaviour that other packages depend on: InteractTextView's press
 * fade, the paging of CommodityListRequest, ApkUpdateManager's permission steps before a download,
 * and VoiceRecorder's time limit. Work on the main thread is moved forward with idleFor on the
 * main looper, and background results are polled with Loopback.await. openedUnknownSources drains
 * the queue of started activities to look for the unknown-sources settings intent.
 */
package com.alvevel.spelling.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import com.alvevel.spelling.recite.HomeActivity;
import com.alvevel.spelling.ui.widget.InteractTextView;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.alvevel.spelling.user.achievement.data.CommodityListRequest;
import com.alvevel.spelling.util.update.ApkUpdateManager;
import com.alvevel.spelling.util.voice.VoiceRecorder;
import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import cn.cydevex.res.AppResources;
import cn.cydevex.web.WebBridge2.RecordState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What other packages rely on from util: the press fade, a real ApiRequest's paging hooks. */
@RunWith(RobolectricTestRunner.class)
public class UtilFaultsTest {

    /** A pressed view dims, fades back to full alpha on release (the animator finds the helper's alpha setter), then clicks. */
    @Test
    public void pressedViewFadesBackAndClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InteractTextView view = new InteractTextView(activity);
        activity.setContentView(view);
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // ACTION_DOWN at point (1, 1) must dim the view to an alpha of 0.4.
        assertEquals(0.4f, view.getAlpha(), 0.001f);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The fade back runs on the main looper, so one second of looper time lets it finish
        // before alpha and the click are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, view.getAlpha(), 0.001f);
        assertTrue(clicked[0]);
    }

    /** The achievement shop's commodity list (an ApiRequest) sends its topic with each page's offset and appends the next page. */
    @Test
    public void commodityListPagesThroughItsTopic() throws Exception {
        AppServer.start();
        CommodityListRequest list = new CommodityListRequest(0, 1, "shop", null);
        boolean[] done = {false};
        // done holds the callback's success flag, and it is reset before loadMore so that the
        // second wait needs the second page.
        list.addLoadCallback((success, fresh, error) -> done[0] = success);
        list.refresh();
        Loopback.await(() -> done[0]);
        // hasMore must be true after the first page; otherwise loadMore would have nothing to
        // fetch.
        assertTrue(list.hasMore());
        done[0] = false;
        list.loadMore();
        Loopback.await(() -> done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((CommodityInfo) list.getItem(i)).getName());
        // The two pages in order: the first page's items followed by the appended second page.
        assertEquals(List.of("Starfish", "Seahorse", "Octopus", "Dolphin"), names);
    }

    /** An update download asks for storage and, once granted, downloads; without install permission it asks, and only OK opens the unknown-sources settings. */
    @Test
    public void updateDownloadAsksForStorageThenInstallPermission() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With install permission already allowed, the first download needs only the storage
        // permission.
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkUpdateManager.getInstance().downloadApk("https://api.host.example/files/none.apk");
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        // Two results are passed, both granted, one for each requested permission.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast("开始下载..."));

        // Without install permission, each download shows a dialog first, and the next two calls
        // answer it in turn.
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkUpdateManager.getInstance().downloadApk("https://api.host.example/files/none.apk");
        home.getWindow().getDecorView().findViewById(AppResources.IdRes.bnCancel).performClick();
        // Cancel must not open the settings; the helper has drained the intent queue either way.
        assertFalse(openedUnknownSources(home));
        ApkUpdateManager.getInstance().downloadApk("https://api.host.example/files/none.apk");
        home.getWindow().getDecorView().findViewById(AppResources.IdRes.bnConfirm).performClick();
        assertTrue(openedUnknownSources(home));
    }

    /** A web recording asked for at most 1 s records past the first time checks and stops by itself once the second is over. */
    @Test
    public void voiceRecordingStopsAtItsLimitInSeconds() throws InterruptedException {
        // Granting audio recording lets startRecord begin without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication());
        List<RecordState> states = new ArrayList<>();
        recorder.addListener(states::add);
        recorder.startRecord(1);
        // Nothing has been recorded yet while the recording is still running.
        assertNull(recorder.getRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of looper time, exactly one state has arrived: kRecording.
        assertEquals(List.of(RecordState.kRecording), states);
        // One second of real time passes, in addition to the looper time advanced above and below.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The latest state must no longer be kRecording, and the full list of states is the
        // failure message.
        assertFalse(states.toString(), states.get(states.size() - 1) == RecordState.kRecording);
    }

    private static boolean openedUnknownSources(Activity activity) {
        // Consumes every started intent until it finds the settings action; intents consumed
        // before the match are lost to later calls.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction())) return true;
        }
        return false;
    }
}
