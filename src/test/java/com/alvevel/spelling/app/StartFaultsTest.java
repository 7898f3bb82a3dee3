/*
 * Drives the app's start paths under Robolectric and checks what each one opens or leaves behind.
 * The router is checked on its own handlers first. MainActivity is then checked on its route and
 * out_uri extras, on logout by extra and by event, and on the back key. The splash Skip button,
 * failed or served home requests, and the clipboard link opener follow. Most checks read the
 * application's queue of started activities through started(), which consumes what it passes, so
 * each test reads starts in the order the code makes them. Tests that build MainActivity destroy
 * it in finally, so a failed assertion does not leave it running into the next test.
 */
package com.alvevel.spelling.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.account.ModifyNickNameActivity;
import com.alvevel.spelling.account.landing.LandingActivity;
import com.alvevel.spelling.activity.SplashActivity;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.setting.view.SettingsActivity;
import com.alvevel.spelling.start.RealTabs;
import com.alvevel.spelling.ui.picture.PictureOptions;
import com.alvevel.spelling.ui.picture.SelectLocalPicturesActivity;
import com.alvevel.spelling.ui.widget.WaitingDialog;
import com.alvevel.spelling.util.ClipboardLinkOpener;
import com.alvevel.spelling.util.video.VideoPlayerActivity;
import com.obvalia.Loopback;
import com.obvalia.account.LogoutStage;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.utils.EnumHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import appserver.AppServer;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and branches the start rests on: route handlers, MainActivity's extras, logout and back keys, Splash's Skip, Home's error path, the clipboard link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
public class StartFaultsTest {

    /** Each route handler opens its own screen once (/account/landing does not open its own route again). */
    @Test
    public void routesOpenTheirScreens() {
        // A bare activity is set up only to serve as the context the router starts screens from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Router router = Router.getInstance();
        // open returns true once a handler took the path; the start it made is then read back from
        // the application's queue.
        assertTrue(router.open(activity, "/account/landing"));
        assertNotNull(started(LandingActivity.class));
        // Because started() consumed the first landing start, a second lookup returning null shows
        // the route started the screen exactly once.
        assertNull(started(LandingActivity.class));
        // The query parameter code=c1 must arrive as the extra "extra_code"; the video route below
        // maps path=a.mp4 to the extra "path" the same way.
        assertTrue(router.open(activity, "/app/setting?code=c1"));
        assertEquals("c1", started(SettingsActivity.class).getStringExtra("extra_code"));
        assertTrue(router.open(activity, "/app/play/video?path=a.mp4"));
        assertEquals("a.mp4", started(VideoPlayerActivity.class).getStringExtra("path"));
        assertTrue(router.open(activity, "/user/modify/username"));
        assertNotNull(started(ModifyNickNameActivity.class));
        // A ParamMap carries values a URL cannot, here a PictureOptions object and the request
        // code.
        ParamMap picture = new ParamMap();
        picture.put("option", new PictureOptions());
        picture.put("request_code", 5);
        assertTrue(router.open(activity, "/app/util/select_picture", picture));
        // The request code 5 from the map must reach a start-for-result, which is recorded on the
        // calling activity's shadow.
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNotNull(started(SelectLocalPicturesActivity.class));
    }

    /** MainActivity opens a route extra once; an out_uri's route only for a signed-in child (a guest's stays on the intent). */
    @Test
    public void mainActivityOpensRouteExtraAndOutUriOnlyWhenSignedIn() throws Exception {
        // The route extra is given at launch, so it is handled during setup's create, start and
        // resume.
        Intent routed = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("route", "/app/setting");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, routed).setup();
        try {
            assertNotNull(started(SettingsActivity.class));
            // The extra is removed once opened, so handling the same intent again cannot open
            // Settings a second time.
            assertFalse(controller.get().getIntent().hasExtra("route"));

            // The route is URL-encoded inside the link; decoded, %2Fapp%2Fsetting reads
            // /app/setting.
            Intent link = new Intent().putExtra("out_uri", "spelling://open?route=%2Fapp%2Fsetting");
            // Delivered while no one is signed in, the link opens nothing, and its extra stays on
            // the intent so it can still be used after sign-in.
            controller.newIntent(link);
            assertNull(started(SettingsActivity.class));
            assertTrue(link.hasExtra("out_uri"));
            signIn();
            // The same intent object is delivered again after sign-in; this time the route opens
            // and the extra is removed, so it is used only once.
            controller.newIntent(link);
            assertNotNull(started(SettingsActivity.class));
            assertFalse(link.hasExtra("out_uri"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** action=logout and the logged-out event both leave MainActivity for the landing screen and clear the visitor flag. */
    @Test
    public void logoutActionAndEventReturnToLanding() {
        SharedPreferences prefs = AppServices.getSharedPreferences();
        // The flag is set to true first so the test can see logout write it back; commit writes it
        // before the activity reads it.
        prefs.edit().putBoolean("has_enter_as_visitor", true).commit();
        ActivityController<MainActivity> byAction = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", "logout")).setup();
        assertTrue(byAction.get().isFinishing());
        // No tab is added on this path, because the activity leaves before building its tabs.
        assertEquals(0, byAction.get().getTabHost().getTabWidget().getTabCount());
        assertNotNull(started(LandingActivity.class));
        // The default of true means this passes only if the flag was written as false, not if it
        // was merely missing.
        assertFalse(prefs.getBoolean("has_enter_as_visitor", true));
        byAction.pause().stop().destroy();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // A plain start opens no landing screen, so the landing start seen after the event
            // comes from the event alone.
            assertNull(started(LandingActivity.class));
            // The assertions that follow run without idling the looper, so they rely on the
            // subscriber running on the posting thread.
            EventBus.getDefault().post(new EnumHolder(LogoutStage.kLoggedOut));
            assertTrue(controller.get().isFinishing());
            assertNotNull(started(LandingActivity.class));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Back only warns; a second back within a second exits, one after it warns again. */
    @Test
    public void backExitsOnlyOnASecondPressWithinASecond() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = controller.get();
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // The first press only shows the exit warning toast.
            main.dispatchKeyEvent(back);
            assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
            // Real time is slept rather than looper time, so the window MainActivity measures must
            // use the wall clock; 1100 ms puts the next press outside the one-second window.
            Thread.sleep(1100);
            main.dispatchKeyEvent(back);
            // The press after the window is treated as a new first press: it warns again and does
            // not finish.
            assertFalse(main.isFinishing());
            // This press comes within a second of the previous one, so the activity finishes.
            main.dispatchKeyEvent(back);
            assertTrue(main.isFinishing());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Splash's Skip has a listener and leaves as the leave message does (a visitor who entered before goes to the game). */
    @Test
    public void splashSkipLeavesTheSplash() {
        // With the visitor flag set, Skip takes the path for a visitor who has entered before.
        AppServices.getSharedPreferences().edit().putBoolean("has_enter_as_visitor", true).commit();
        // Only create runs, which is enough to inflate the Skip view and attach its listener.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // performClick returns true only when a click listener is attached.
        assertTrue(splash.findViewById(R.id.tvSkip).performClick());
        // Idling runs the work Skip posted to the main looper, including the leave and the next
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // The next screen is started with a serializable "ext_webview_param" extra.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getSerializableExtra("ext_webview_param"));
    }

    /** Home's waiting dialog closes when the guide-card fetch fails. */
    @Test
    public void homeWaitingDialogClosesWhenGuideCardFails() throws Exception {
        String guideCard = "/wechat/wechatcourse/spelling/guidcard/get";
        AppServer server = AppServer.start();
        // Making the guide-card path fail sends the home screen's request down its error branch.
        server.setPathFailing(guideCard, true);
        ActivityController<MainActivity> controller = null;
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Waiting until the server has seen the guide-card request makes sure the failure has
            // actually been served.
            Loopback.await(() -> server.calls.stream().anyMatch(c -> c.endsWith(guideCard)));
            // The dialog shows 2 s after the load starts unless the failed load dismissed it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // No WaitingDialog may still be showing, whether it was dismissed or never shown.
            Loopback.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof WaitingDialog && d.isShowing()));
        } finally {
            // The failing flag is reset in finally, so later requests to the same server are not
            // failed by this test.
            server.setPathFailing(guideCard, false);
            // The controller can still be null here if setup itself threw.
            if (controller != null) controller.pause().stop().destroy();
        }
    }

    /** Home's title-bar report: a served reply shows nothing; a failed one shows its error as a toast. */
    @Test
    public void homeTitleBarReportToastsOnlyAnError() throws Exception {
        String titleBar = "/wechat/wechatcourse/spelling/titlebar/click";
        AppServer server = AppServer.start();
        ActivityController<MainActivity> served = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the title-bar request, then letting a second of looper time pass, gives the
        // reply's callbacks time to run before toasts are counted.
        Loopback.await(() -> server.calls.stream().anyMatch(c -> c.endsWith(titleBar)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        served.pause().stop().destroy();
        // A served reply must produce no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());

        server.setPathFailing(titleBar, true);
        ActivityController<MainActivity> failed = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // With the path failing, some toast is awaited; its text is also the assertion
            // message, so a mismatch shows what was toasted.
            Loopback.await(() -> ShadowToast.shownToastCount() > 0);
            // The toast must include the status 503 that the failing path returns.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("503"));
        } finally {
            server.setPathFailing(titleBar, false);
            failed.pause().stop().destroy();
        }
    }

    /** A guest's clipboard is never sent; a signed-in child's shared text opens the route the server resolves and is cleared. */
    @Test
    public void clipboardTextOpensItsRouteOnlyWhenSignedIn() throws Exception {
        AppServer server = AppServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "SEA-WORLD-7"));
        // This call runs while no one is signed in, before signIn() on the next line.
        new ClipboardLinkOpener(activity).openClipboardLink();
        signIn();
        // The guest run sent no resolve request, and the clipboard text is left as it was.
        assertTrue(server.calls.stream().noneMatch(c -> c.endsWith("/plate/resolve")));
        assertEquals("SEA-WORLD-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Run again while signed in, the text is sent to be resolved, the clipboard is emptied,
        // and the route the server resolves opens Settings.
        new ClipboardLinkOpener(activity).openClipboardLink();
        Loopback.await(() -> clipboard.getPrimaryClip().getItemAt(0).getText().length() == 0);
        assertNotNull(started(SettingsActivity.class));
    }

    // Signs in through Loopback with a fixed phone number, so the code after it sees a signed-in
    // child.
    private static void signIn() throws InterruptedException {
        Loopback.signIn("13800000000");
    }

    /** The next started activity of that screen (others started before it are passed over), or null. */
    private static Intent started(Class<?> screen) {
        Intent next;
        // Each call takes entries off the application's queue, including the ones it skips, so a
        // later lookup cannot find a screen started before the one returned.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component are skipped; only explicit starts are matched by class
            // name.
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }
}
