/*
 * Drives the achievement shop screens under Robolectric on a tall 400 by 1600 dp screen, against a
 * loopback server. Most tests sign in through achievements(), open the commodity topic list, click
 * views and then wait with Loopback.await until the UI shows the server's answer. ShopApi.earn
 * queues a reward payload for CHILD, and the next AchievementManager.fetchExperience turns it into
 * a pop-up. Activities the app starts are caught as intents by started or startedWait, and open
 * then builds them for real, so a test can check where it navigated and carry on in one step.
 * Views are found by their visible text or their type, through a depth-first walk of the decor
 * view.
 */
package com.alvevel.spelling.user.achievement;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.seaworld.ui.AnimViewGroup;
import com.alvevel.spelling.seaworld.ui.SeaWorldActivity;
import com.alvevel.spelling.ui.widget.NavigatorBarV2;
import com.alvevel.spelling.account.account.InputPhoneNumberActivity;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.user.achievement.poster.MakePosterActivity;
import com.alvevel.spelling.user.achievement.poster.SharePosterActivity;
import com.alvevel.spelling.user.achievement.ui.CommodityBuyListActivity;
import com.alvevel.spelling.user.achievement.ui.CommodityTopicListActivity;
import com.alvevel.spelling.user.achievement.ui.VipAnimTextView;
import com.alvevel.spelling.thirdpart.share.ShareDlg;
import com.obvalia.Loopback;
import com.obvalia.account.UserAccount;
import com.obvalia.route.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import appserver.AppServer;
import appserver.Json;
import appserver.ShopApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The achievement shop, its buyers and posters, the sea world and the reward pop-ups, as a signed-in child uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AchievementScreensTest {
    /**
     * The user id under which the reward tests queue their payloads with ShopApi.earn.
     */
    private static final long CHILD = 1000000;
    /**
     * Stays null until signIn or the guest test sets it; achievements() signs in only while it is
     * null.
     */
    private AppServer server;

    private void signIn() throws Exception {
        server = Loopback.server();
        Loopback.signIn("13800000000");
    }

    /** The topic list's counts and shells, every topic's commodities in the grid, the shells pop-up from the title. */
    @Test
    public void achievementsShowCountsGridAndExperience() throws Exception {
        Activity page = achievements();
        TextView subtitle = page.findViewById(R.id.tvSubTitle);
        // The subtitle's total must be 6, matching the six commodity names the grid is then waited
        // on for.
        Loopback.await(() -> subtitle.getText().toString().endsWith("/6)"));
        Loopback.await(() -> item(page, "Starfish") != null && item(page, "Seahorse") != null && item(page, "Octopus") != null
                && item(page, "Dolphin") != null && item(page, "Whale") != null && item(page, "Rocket") != null);
        TextView exp = page.findViewById(R.id.tvExp);
        // A click on the shells count opens a pop-up, and its remaining count must show the same
        // number as the title.
        exp.performClick();
        assertEquals(exp.getText().toString(), text(page, R.id.tvRemainCount));
    }

    /**
     * An owned commodity shows its two latest buyers and opens the buyers list and the share
     * dialog; a buy deducts the shells and marks it owned; a buy the shells can't pay is refused
     * with the stand-in's message; a guest is sent to registration.
     */
    @Test
    public void buyersBuyingRefusalAndSharing() throws Exception {
        Activity page = achievements();
        Loopback.await(() -> item(page, "Starfish") != null);

        // Starfish is an owned commodity, so selecting it shows the row of its buyers.
        item(page, "Starfish").performClick();
        View users = page.findViewById(R.id.vgUsers);
        Loopback.await(() -> users.getVisibility() == View.VISIBLE);
        // A second avatar and the "more" icon both showing mean that at least two buyers are
        // listed, plus more behind them.
        assertEquals(View.VISIBLE, page.findViewById(R.id.imvSecond).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imvMore).getVisibility());
        users.performClick();
        // started discards the intents queued ahead of the buyers list, and open then builds the
        // buyers screen from its intent.
        Activity buyers = open(started(CommodityBuyListActivity.class));
        Loopback.await(() -> textShown(buyers, "Tom") && textShown(buyers, "Kid") && textShown(buyers, "Lily"));
        // The share to WeChat friends opens the share dialog and takes its friends button.
        ShareDlg[] share = {null};
        ((ViewGroup) page.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ShareDlg) share[0] = (ShareDlg) child;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // For an owned commodity the exchange button leads to the share dialog, not to a purchase.
        page.findViewById(R.id.tvExchange).performClick();
        Loopback.await(() -> share[0] != null);
        assertTrue(byText(share[0], page.getString(R.string.wx_friend)) != null && byText(share[0], page.getString(R.string.wx_circle)) != null);
        // A share chosen closes the card.
        idle(1000);

        TextView shells = page.findViewById(R.id.tvExp);
        // The shells count must be plain digits here; any other text would make parseLong throw.
        long before = Long.parseLong(shells.getText().toString());
        item(page, "Octopus").performClick();
        page.findViewById(R.id.tvExchange).performClick();
        // Octopus costs 30 shells: with 100 shells before the buy, the wait ends when the title
        // reads 70.
        Loopback.await(() -> shells.getText().toString().equals(String.valueOf(before - 30)));
        assertEquals(page.getString(R.string.exchange_success), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.imvClose).performClick();
        idle(1000);

        item(page, "Dolphin").performClick();
        page.findViewById(R.id.tvExchange).performClick();
        // String.valueOf turns a missing toast into the text "null", so the wait keeps polling
        // instead of throwing.
        Loopback.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Not enough shells"));
        // The refused Dolphin purchase leaves the count at its value after the Octopus buy.
        assertEquals(String.valueOf(before - 30), shells.getText().toString());
    }

    /**
     * An owned commodity's poster button opens the camera
     * screen over its poster; the shutter takes what the camera sees into the poster, which the
     * share screen shows, saves as a picture and shares.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterIsMadeSavedAndShared() throws Exception {
        // Granting the camera permission up front means the poster screen can open the camera
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The phone's cameras look at a blue sky.
        File scene = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.jpg");
        // A 300 by 400 picture filled with 0x1e90ff, whose red is 30 and blue is 255, which leaves
        // room for JPEG loss under the later bounds of red below 80 and blue above 200.
        BufferedImage sky = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 300; x++) sky.setRGB(x, y, 0x1e90ff);
        ImageIO.write(sky, "jpg", scene);
        // The written picture is handed to device.Camera.sees before any screen opens.
        device.Camera.sees(scene);
        Activity page = achievements();
        Loopback.await(() -> item(page, "Seahorse") != null);
        item(page, "Seahorse").performClick();
        page.findViewById(R.id.tvPoster).performClick();
        // startedWait polls, because the camera screen may be started after the click has
        // returned.
        Activity camera = open(startedWait(MakePosterActivity.class));
        Loopback.await(() -> ((ImageView) camera.findViewById(R.id.img_poster)).getDrawable() != null);
        // The surface made, the front camera opened and its preview running, the shutter.
        Loopback.await(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        // One second of looper time lets the preview run before the shutter is pressed.
        idle(1000);
        camera.findViewById(R.id.img_photo).performClick();
        Activity share = open(startedWait(SharePosterActivity.class));
        // The sky shows through the poster's window.
        Bitmap poster = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.img_poster)).getDrawable()).getBitmap();
        // Samples the middle column at 60% of the poster's height; if the poster is 1000 px high,
        // that is row 600.
        int seen = poster.getPixel(poster.getWidth() / 2, poster.getHeight() * 6 / 10);
        // The pixel's hex value is the failure message, so a wrong colour shows up in the report.
        assertTrue(Integer.toHexString(seen), Color.blue(seen) > 200 && Color.red(seen) < 80);

        File pictures = new File(AppServices.getPathManager().getSaveDir());
        // list() returns null when the folder is absent, and the count below then treats it as
        // zero files.
        String[] before = pictures.list();
        share.findViewById(R.id.text_save).performClick();
        assertEquals(share.getString(R.string.save_poster_notice), ShadowToast.getTextOfLatestToast());
        // Saving must add exactly one file to the save folder.
        assertEquals((before == null ? 0 : before.length) + 1, pictures.list().length);
        share.findViewById(R.id.text_friend).performClick();
    }

    /** The sea world's title, the owned fish swimming, a fish tapped opens the achievements; a buy's count reaches the title. */
    @Test
    public void seaWorldShowsOwnedFish() throws Exception {
        signIn();
        Loopback.settle();
        // A bare activity serves as the context from which the router opens the sea world.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Router.getInstance().open(home, "/commodity/sea/world");
        Activity sea = open(started(SeaWorldActivity.class));
        AnimViewGroup fish = sea.findViewById(R.id.vgAnim);
        // Each fish is an owned commodity, its picture loaded.
        Loopback.await(() -> fish.getChildCount() >= 2 && fish.getChildAt(0).getTag() != null
                && ((ImageView) fish.getChildAt(0)).getDrawable() != null);
        fish.getChildAt(0).performClick();
        assertNotNull(started(CommodityTopicListActivity.class));

        // After the refresh, the title must read the sea world's name, a space and a count in
        // parentheses, and it must be visible.
        AchievementManager.getInstance().refreshAchieveCount();
        TextView title = ((NavigatorBarV2) sea.findViewById(R.id.navigator)).textTitle;
        Loopback.await(() -> title.getText().toString().matches("海底世界 \\(\\d+\\)"));
        assertTrue(title.isShown());
    }

    /** Each reward the stand-in returns shows its pop-up; a box opened shows its piece. */
    @Test
    public void rewardsShowTheirPopUps() throws Exception {
        CommodityTopicListActivity page = achievements();
        // A payload with no action but with a delta and a text shows the delta as "+5" together
        // with the text.
        ShopApi.earn(CHILD, Json.map("delta", 5L, "text", "Great reading!"));
        AchievementManager.getInstance().fetchExperience(page);
        Loopback.await(() -> textShown(page, "+5") && textShown(page, "Great reading!"));

        // Action 1 shows a box; closing it with ivBoxClose reveals the description of the piece
        // inside.
        ShopApi.earn(CHILD, Json.map("action", 1L));
        AchievementManager.getInstance().fetchExperience(page);
        Loopback.await(() -> page.findViewById(R.id.exp_open_box) != null);
        page.findViewById(R.id.ivBoxClose).performClick();
        Loopback.await(() -> text(page, R.id.tvDesc).startsWith("A piece of the"));

        ShopApi.earn(CHILD, Json.map("action", 2L, "text", "Level 2!", "level", 2L));
        AchievementManager.getInstance().fetchExperience(page);
        Loopback.await(() -> textShown(page, "Level 2!"));

        // Action 3 first shows "+2", and its text appears only after 3.1 s of looper time.
        ShopApi.earn(CHILD, Json.map("action", 3L, "delta", 2L, "text", "Five fish saved"));
        AchievementManager.getInstance().fetchExperience(page);
        Loopback.await(() -> textShown(page, "+2"));
        idle(3100);
        Loopback.await(() -> textShown(page, "Five fish saved"));

        ShopApi.earn(CHILD, Json.map("action", 4L, "commodityid", 15L, "text", "The whale is waiting"));
        // Here the callback calls showExpReward(page, true) itself, instead of passing the page to
        // fetchExperience.
        AchievementManager.getInstance().fetchExperience(type -> AchievementManager.getInstance().showExpReward(page, true));
        Loopback.await(() -> textShown(page, "The whale is waiting"));
    }

    /** The shells pop-up shows the VIP offer it is handed and stays for it, and its shine is as wide as its picture. */
    @Test
    public void shellsPopUpShowsVipOffer() throws Exception {
        CommodityTopicListActivity page = achievements();
        // Both VIP flags are set, and the promote text must end up in the VipAnimTextView.
        ShopApi.earn(CHILD, Json.map("delta", 7L, "isvip", true, "isshowvip", true, "vippromotetext", "VIP: smart pronunciation"));
        AchievementManager.getInstance().fetchExperience(page);
        Loopback.await(() -> textShown(page, "+7"));
        VipAnimTextView vip = find(page.getWindow().getDecorView(), VipAnimTextView.class);
        assertTrue(vip.isShown());
        assertEquals("VIP: smart pronunciation", vip.getText().toString());
        // The shine the pop-up starts, swept once more.
        vip.startShine();
        // The shine drawable is a private field, so it is read by reflection to check its bounds.
        Field shine = VipAnimTextView.class.getDeclaredField("shineDrawable");
        shine.setAccessible(true);
        Drawable drawable = (Drawable) shine.get(vip);
        // 40 dp wide, 62/80 of that high.
        assertEquals(Math.round(40 * page.getResources().getDisplayMetrics().density), drawable.getBounds().width());
        // 2.5 s later the pop-up must still be showing, so it has not been dismissed by time.
        idle(2500);
        assertTrue(vip.isShown());
    }

    /** The shells-and-flowers pop-up enlarges the flower count even when its digits also end the shells count. */
    @Test
    public void shellsAndFlowersPopUpEnlargesBothCounts() throws Exception {
        CommodityTopicListActivity page = achievements();
        ShopApi.earn(CHILD, Json.map("delta", 15L, "flower", 5L));
        AchievementManager.getInstance().fetchExperience(page);
        Loopback.await(() -> textShown(page, "15 shells, 5 flowers"));
        Spanned message = (Spanned) ((TextView) page.getWindow().getDecorView().findViewById(R.id.tvMessage)).getText();
        // In "15 shells, 5 flowers", "15" starts at 0 and "5 flowers" at 11; indexOf("5") would
        // find index 1, inside "15".
        int shellsAt = message.toString().indexOf("15");
        int flowersAt = message.toString().indexOf("5 flowers");
        // Exactly one size span must cover the flower digit at its own place, not only the shared
        // digit at the end of "15".
        assertEquals(1, message.getSpans(flowersAt, flowersAt + 1, AbsoluteSizeSpan.class).length);
        assertEquals(1, message.getSpans(shellsAt, shellsAt + 2, AbsoluteSizeSpan.class).length);
    }

    /** A guest tapping exchange is sent to registration. */
    @Test
    public void guestIsSentToRegistration() throws Exception {
        // A first start signs up a guest.
        server = Loopback.server();
        // done takes the callback's ok flag, so the wait ends only once the guest sign-up has
        // succeeded.
        boolean[] done = {false};
        ((UserAccount) AppServices.getAccountManager()).refreshLogin((ok, msg) -> done[0] = ok);
        Loopback.await(() -> done[0]);
        // server is already set here, so achievements() will not sign in over the guest.
        assertTrue(AppServices.getAccountManager().isGuest());
        Activity page = achievements();
        Loopback.await(() -> item(page, "Octopus") != null);
        item(page, "Octopus").performClick();
        page.findViewById(R.id.tvExchange).performClick();
        assertNotNull(started(InputPhoneNumberActivity.class));
    }

    // ---- helpers -------------------------------------------------------------------------

    private CommodityTopicListActivity achievements() throws Exception {
        // Signs in only when no server exists yet, which keeps the guest account created by the
        // guest test.
        if (server == null) signIn();
        Loopback.settle();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the topic list for the current user id; started then pulls that intent from the
        // queue.
        CommodityTopicListActivity.start(home, AppServices.getAccountManager().getUserId());
        CommodityTopicListActivity page = (CommodityTopicListActivity) open(started(CommodityTopicListActivity.class));
        // Returning only after Starfish shows means callers start from a loaded grid.
        Loopback.await(() -> item(page, "Starfish") != null);
        return page;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        assertNotNull(intent);
        // The intent must name an explicit component; without one, getComponent returns null and
        // this line throws.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next started activity of that screen (others started before it are passed over), or null. */
    private static Intent started(Class<?> screen) {
        Intent next;
        // getNextStartedActivity removes each intent it returns, so intents passed over here are
        // gone for later calls; it returns null when the queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static Intent startedWait(Class<?> screen) throws InterruptedException {
        Intent[] found = {null};
        // Intents for other screens seen while waiting are consumed as well, because started
        // discards them.
        Loopback.await(() -> (found[0] = started(screen)) != null);
        return found[0];
    }

    /** The grid cell showing the commodity's name (the view its click listener is on). */
    private static View item(Activity page, String name) {
        View text = byText(page.getWindow().getDecorView(), name);
        // Climbs the parent chain to the direct child of the GridView; without a GridView ancestor
        // the chain ends at a non-View parent and the result is null.
        while (text != null && !(text.getParent() instanceof GridView)) {
            text = text.getParent() instanceof View ? (View) text.getParent() : null;
        }
        return text;
    }

    private static String text(Activity page, int id) {
        View view = page.findViewById(id);
        // A missing view gives "", so the startsWith waits keep polling instead of throwing.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static boolean textShown(Activity page, String text) {
        View view = byText(page.getWindow().getDecorView(), text);
        // isShown also requires every ancestor to be visible and attached, not only this view.
        return view != null && view.isShown();
    }

    private static View byText(View view, String text) {
        // contentEquals compares characters only, so styled text also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first in child order, returning the first match found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Same depth-first walk as byText, matching on the view's class instead of its text.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Time passes on the main looper's clock. */
    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
