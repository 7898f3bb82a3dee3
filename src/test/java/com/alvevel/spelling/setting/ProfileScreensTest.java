/*
 * Runs Settings, the profile editing screens and the account log-off flow against the Loopback
 * server. Each screen is opened through the router as a page would open it, and the started
 * activity is built from the resulting intent. Most tests sign up a fresh guest with guest(), so
 * edits and log-offs change only that account, then read the server's stored member info through
 * info() to confirm each change. The log-off tests share checkedLogOff, which passes the check and
 * leaves the confirmation showing; what follows differs with whether MainActivity is alive. The
 * helpers next(), text() and find() idle the looper, read view texts and search view trees.
 */
package com.alvevel.spelling.setting;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.account.ModifyNickNameActivity;
import com.alvevel.spelling.account.account.ModifyPasswordActivity;
import com.alvevel.spelling.account.landing.LandingActivity;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.setting.view.LogOffActivity;
import com.alvevel.spelling.setting.view.SettingsActivity;
import com.alvevel.spelling.start.RealTabs;
import com.alvevel.spelling.thirdpart.share.ShareDlg;
import com.alvevel.spelling.ui.picture.PhotoCatalogLoader;
import com.android.camera.CropImage;
import com.alvevel.spelling.user.SexChangeDlg;
import com.obvalia.Loopback;
import com.obvalia.account.UserAccount;
import com.obvalia.route.Router;

import cn.cydevex.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the profile edits and log-off, signed in through the account service, screens opened by their routes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * The Loopback server handle, set again before each test, used to read its call log, toggle
     * failing paths and look up users.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        Loopback.settle();
    }

    /** Settings shows the seed's child and the app's version, checks for an update, and its rows open their pages. */
    @Test
    public void settingsShowProfileAndOpenTheirPages() throws Exception {
        // Signs in with the seeded number so Settings shows the seed's child rather than a guest.
        Loopback.signIn("13800000000");
        SettingsActivity settings = open("/app/setting", SettingsActivity.class);
        TextView name = settings.findViewById(R.id.tvUserName);
        Loopback.await(() -> "Lily".contentEquals(name.getText()));
        assertEquals("女生", text(settings, R.id.tvKidSex));
        assertEquals("1.0.0", text(settings, R.id.tvVersion));
        // Opening Settings also requests the version check path on the server.
        assertTrue(server.calls.stream().anyMatch(c -> c.endsWith("/appconfig/version_check")));

        settings.findViewById(R.id.tvGoRate).performClick();
        // The rate row starts a market intent naming the app's package.
        assertEquals("market://details?id=com.alvevel.spelling", next().getDataString());
        settings.findViewById(R.id.tvPrivateText).performClick();
        assertEquals(WebViewActivity.class.getName(), next().getComponent().getClassName());
        settings.findViewById(R.id.tvShareToFriend).performClick();
        // The share row adds a ShareDlg to the window's view tree, found by its type.
        assertNotNull(find(settings.getWindow().getDecorView(), ShareDlg.class));
        // the child's phone is bound, so the password can be changed
        assertTrue(settings.findViewById(R.id.tvModifyPwd).isShown());
        settings.findViewById(R.id.tvModifyPwd).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), next().getComponent().getClassName());
        // Eight taps on the channel row show the device's channel as a toast.
        for (int i = 0; i < 8; i++) settings.findViewById(R.id.tvChannel).performClick();
        assertEquals(AppServices.getDeviceInfo().getChannel(), ShadowToast.getTextOfLatestToast());
    }

    /** Nickname (16 bytes at most, an empty one refused), gender and birthday are stored by the server and shown on Settings. */
    @Test
    public void profileEditsAreStoredAndShown() throws Exception {
        // The guest's member id is used below to read what the server stored.
        long mid = guest();
        SettingsActivity settings = open("/app/setting", SettingsActivity.class);
        // Waits for the profile fetch so Settings has data before editing starts.
        Loopback.await(() -> server.calls.stream().anyMatch(c -> c.endsWith("/child/profile/get")));
        settings.findViewById(R.id.vgUserName).performClick();
        // The nickname screen is built from the intent the row click started.
        ModifyNickNameActivity nick = Robolectric.buildActivity(ModifyNickNameActivity.class, next()).setup().get();
        EditText input = nick.findViewById(R.id.etInput);
        // A name of only spaces counts as empty and is refused with the toast.
        input.setText("  ");
        nick.findViewById(R.id.bnNext).performClick();
        assertEquals(settings.getString(R.string.tips_nickname_not_null), ShadowToast.getTextOfLatestToast());
        input.setText("Nemo the little fish");
        // The field cuts input at 16 bytes: "Nemo the little fish" is ASCII, so it keeps its first
        // 16 characters, trailing space included.
        assertEquals("Nemo the little ", input.getText().toString());
        nick.findViewById(R.id.bnNext).performClick();
        Loopback.await(nick::isFinishing);
        // The stored name has no trailing space, so the text is trimmed before it is saved.
        assertEquals("Nemo the little", info(mid).get("name"));
        assertEquals("Nemo the little", text(settings, R.id.tvUserName));

        settings.findViewById(R.id.vgKidSex).performClick();
        SexChangeDlg sex = find(settings.getWindow().getDecorView(), SexChangeDlg.class);
        // Picks male; the idle lets the pick apply before the confirm click sends it.
        sex.findViewById(R.id.tv_male).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sex.findViewById(R.id.tv_confirm).performClick();
        Loopback.await(() -> "男生".equals(text(settings, R.id.tvKidSex)));
        // Male is stored as gender 1, and the name saved earlier is still shown after this update.
        assertEquals(1L, info(mid).get("gender"));
        assertEquals("Nemo the little", text(settings, R.id.tvUserName));

        settings.findViewById(R.id.vgBirthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the label reads 2018-5-20.
        date.updateDate(2018, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Loopback.await(() -> "2018-5-20".equals(text(settings, R.id.tvBirthDay)));
        // The stored birthday is only checked to be positive.
        assertTrue(((Number) info(mid).get("birthday")).longValue() > 0);

        // the picker answers with a picture, the crop screen crops it, then it is uploaded and set
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permissions granted, the avatar row starts the picture picker.
        settings.findViewById(R.id.vgAvatar).performClick();
        Intent pick = next();
        File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        // A small file in the cache directory is handed back under the pics extra as the picked
        // picture.
        Files.write(face.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        ArrayList<PhotoCatalogLoader.PhotoItem> pics = new ArrayList<>();
        pics.add(new PhotoCatalogLoader.PhotoItem(face.getPath()));
        // Answers the picker's request; Settings then starts CropImage with the picked file.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pics", pics));
        Intent crop = next();
        // The crop activity is built from its intent so it runs; its result then goes back to
        // Settings with no data.
        Robolectric.buildActivity(CropImage.class, crop).setup();
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, null);
        // The avatar counts as uploaded once its stored URL contains /files/.
        Loopback.await(() -> String.valueOf(info(mid).get("avatar")).contains("/files/"));
    }

    /** The nickname screen opened by its route (no Settings before it) loads the kid info, so a saved name closes it. */
    @Test
    public void nicknameRouteSavesAndCloses() throws Exception {
        long mid = guest();
        // Opened straight by its route, with no Settings screen before it.
        ModifyNickNameActivity nick = open("/user/modify/username", ModifyNickNameActivity.class);
        // The screen's profile has loaded (as the filled field shows a user) before the name is saved.
        Loopback.await(() -> org.koin.java.KoinJavaComponent.get(com.alvevel.spelling.setting.account.KidInfoViewModel.class)
                .getKidInfoLiveData().getValue() != null);
        ((EditText) nick.findViewById(R.id.etInput)).setText("Dory");
        nick.findViewById(R.id.bnNext).performClick();
        Loopback.await(nick::isFinishing);
        assertEquals("Dory", info(mid).get("name"));
    }

    /** A check that passes, confirmed, logs the account off and out to the landing screen (from MainActivity, where a notification lands). */
    @Test
    @Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
    public void logOffPassedLogsOutToLanding() throws Exception {
        // MainActivity stays alive during the log-off, so the flow opens the landing screen
        // directly.
        long mid = guest();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            logOffPassed(mid);
        } finally {
            main.pause().stop().destroy();
        }
    }

    private void logOffPassed(long mid) throws Exception {
        LogOffActivity logOff = checkedLogOff();
        // Confirms the log-off in the confirmation dialog.
        logOff.ensureLoadingDialog().getNormalDialog2().findViewById(R.id.positive).performClick();
        Loopback.await(() -> {
            // peek leaves the intent in the queue, so the wait can check it again on each poll.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && LandingActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The server no longer has the guest.
        assertNull(server.user(mid));
    }

    /** From the game page (no MainActivity open): the passed log-off hands over to the tab host's logout action, which opens the landing screen. */
    @Test
    public void logOffFromGamePageOpensLogoutAction() throws Exception {
        long mid = guest();
        LogOffActivity logOff = checkedLogOff();
        logOff.ensureLoadingDialog().getNormalDialog2().findViewById(R.id.positive).performClick();
        // Without MainActivity running, the log-off starts MainActivity with the logout action
        // instead of the landing screen.
        Loopback.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = next();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("logout", next.getStringExtra("action"));
        assertNull(server.user(mid));
    }

    /** A failed log-off request closes the loading dialog shown at the confirmation, and the account stays. */
    @Test
    public void logOffFailedClosesLoading() throws Exception {
        long mid = guest();
        LogOffActivity logOff = checkedLogOff();
        // Fails only the log-off request; the finally restores it so later tests see it working.
        server.setPathFailing("/baseapi/base/account/logoff", true);
        try {
            logOff.ensureLoadingDialog().getNormalDialog2().findViewById(R.id.positive).performClick();
            // Right after the confirm click, the latest dialog is the loading dialog.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            Loopback.await(() -> !loading.isShowing());
        } finally {
            server.setPathFailing("/baseapi/base/account/logoff", false);
        }
        assertNotNull(server.user(mid));
    }

    /** A seeded reason fails the check: the reasons dialog lists it and the account stays. */
    @Test
    public void logOffNotPassedShowsReasons() throws Exception {
        // The account behind this seeded number carries a reason that fails the check.
        Loopback.signIn("13900000000");
        LogOffActivity logOff = open("/spelling/cancellation/account", LogOffActivity.class);
        logOff.findViewById(R.id.positive).performClick();
        Loopback.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.reasonView) != null;
        });
        // The first TextView inside the reasons view holds the first numbered reason.
        TextView first = find(ShadowDialog.getLatestDialog().findViewById(R.id.reasonView), TextView.class);
        assertEquals("1、An order of the course is not finished", first.getText().toString());
        // The account is looked up by its seeded id and still exists.
        assertNotNull(server.user(900003L));
    }

    /** A new guest account (the first start's sign-up), so the edits and the log-off touch no seeded account. */
    static long guest() throws Exception {
        // A one-element array lets the callback set the flag from inside the lambda.
        boolean[] done = {false};
        ((UserAccount) AppServices.getAccountManager()).refreshLogin((ok, msg) -> done[0] = ok);
        // Only a successful refresh sets the flag that ends this wait.
        Loopback.await(() -> done[0]);
        // The new guest's user id is the member id passed to info() and server.user().
        return AppServices.getAccountManager().getUserId();
    }

    /** The log-off screen opened and its check passed: the confirmation is showing. */
    private LogOffActivity checkedLogOff() throws Exception {
        LogOffActivity logOff = open("/spelling/cancellation/account", LogOffActivity.class);
        logOff.findViewById(R.id.positive).performClick();
        // The loading dialog holder exists once the check has passed.
        Loopback.await(() -> logOff.ensureLoadingDialog() != null);
        return logOff;
    }

    /** Opens the route from a screen, as the page's navigator.open does, and starts the activity it asks for. */
    static <T extends Activity> T open(String route, Class<T> cls) {
        // A plain activity to open the route from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Router.getInstance().open(from, route));
        Intent intent = next();
        // Fails at once if the route started a different screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next() {
        // Idles first so intents started by posted work are recorded, then removes and returns the
        // oldest one, or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The id must name a TextView, since the view is cast to one.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> info(long mid) {
        // Returns the member_info map of the server's stored user; a removed user makes
        // server.user return null, so this throws.
        return (Map<String, Object>) server.user(mid).get("member_info");
    }

    /**
     * Depth-first search for the first view of the given class, the view itself included; null if
     * none.
     */
    static <V extends View> V find(View view, Class<V> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
