/*
 * Checks start-up under Robolectric. It verifies that the Application's init registered routes and
 * Koin definitions, and that Splash sends a guest and a signed-in user to different places. It
 * also checks that the tab host shows Home, calls the guide-card endpoint, closes its waiting
 * dialog and switches to the My tab. The RealTabs shadows apply to every test in the class.
 */
package com.alvevel.spelling.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.alvevel.spelling.account.landing.LandingActivity;
import com.alvevel.spelling.activity.SplashActivity;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.me.UserActivity;
import com.alvevel.spelling.me.viewmodel.UserViewModel;
import com.alvevel.spelling.recite.HomeActivity;
import com.alvevel.spelling.seaworld.ui.SeaWorldActivity;
import com.alvevel.spelling.start.RealTabs;
import com.alvevel.spelling.ui.widget.WaitingDialog;
import com.obvalia.Loopback;

import cn.cydevex.webview.WebViewParam;
import com.obvalia.route.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the Application the manifest names (through TestApplication), Splash, and the Home and My tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
public class AppStartTest {

    /** The Application's init ran: a route of each module of initModules resolves, and Koin builds a view model. */
    @Test
    public void applicationInitRegistersEveryModule() {
        // One route per module. Each route is the assertion message, so a failure names the route
        // Router cannot handle.
        String[] routes = {"/user/modify/username", "/account/landing", "/web", "/im/messages", "/app/setting",
                "/commodity/sea/world", "/video/list/7", "/util/open"};
        for (String route : routes) assertTrue(route, Router.getInstance().canHandle(route));
        // Koin's get throws when no definition exists, so resolving UserViewModel shows the
        // modules were loaded.
        assertNotNull(KoinJavaComponent.get(UserViewModel.class));
        // The controller must be exactly ApplicationLike, not a subclass.
        assertEquals(ApplicationLike.class, AppController.instance().getClass());
    }

    /** A guest goes from Splash to the landing screen; a signed-in child to the game's web page. */
    @Test
    public void splashSendsGuestToLandingAndChildToGame() throws Exception {
        // No login has happened yet, so the account is a guest and Splash goes to the landing.
        assertEquals(LandingActivity.class.getName(), leaveSplash().getComponent().getClassName());

        boolean[] done = {false};
        // done stays false if the login is refused, so the wait only ends on success.
        AppServices.getAccountManager().getService().loginWithPhone("86", "13800000000",
                "123456", 1, (ok, code, msg) -> done[0] = ok);
        Loopback.await(() -> done[0]);
        // After the login, Splash starts a screen whose ext_webview_param carries the game page
        // URL.
        WebViewParam game = (WebViewParam) leaveSplash().getSerializableExtra("ext_webview_param");
        assertTrue(game.getUrl(), game.getUrl().startsWith("https://www.learning.example/wechat_course/flash_word/game/"));
    }

    // Builds Splash, drains the main looper so its posted work runs, checks that Splash finished
    // itself, and returns the next activity the application started.
    private static Intent leaveSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The Home tab loads its guide card from the stand-in (a prompt its route opens), its waiting dialog closes; the My tab opens. */
    @Test
    public void homeTabLoadsGuideCardAndMyTabOpens() throws Exception {
        // This test starts the server with AppServer.start, not Loopback.server.
        AppServer server = AppServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first tab shown is HomeActivity.
        assertTrue(main.getCurrentActivity() instanceof HomeActivity);
        // Waits for the guide-card request, then for the card's route to queue a SeaWorldActivity
        // start. peek leaves that start in the queue.
        Loopback.await(() -> server.calls.stream().anyMatch(c -> c.endsWith("/spelling/guidcard/get")));
        Loopback.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && SeaWorldActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Three seconds of main-looper time pass so the waiting dialog's dismissal can run. After
        // that, no WaitingDialog may still be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof WaitingDialog && dialog.isShowing());
        }

        // Tab 1 is clicked through its vgTab child view, and idling lets the switch to
        // UserActivity complete.
        main.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(com.alvevel.spelling.R.id.vgTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentActivity() instanceof UserActivity);
        // The controller is run through pause, stop and destroy so the tab host's teardown happens
        // inside the test.
        controller.pause().stop().destroy();
    }
}
