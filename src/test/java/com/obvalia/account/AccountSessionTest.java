/*
 * Exercises UserAccount sessions against AppServer, which setUp starts fresh for each test with
 * the base URL pointed at it. The tests cover guest sign-up with re-login from the saved session,
 * a profile listener on a phone change, and phone login followed by logout. For the logout the
 * test registers itself on EventBus, so onEvent records LogoutStage events into stages. It
 * unregisters in a finally block so a failed wait does not leave it on the bus.
 */
package com.obvalia.account;

import com.obvalia.Loopback;
import com.obvalia.utils.EnumHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
    }

    /** A first start signs up a guest, the session is saved, and the next start logs in again by nonce. */
    @Test
    public void guestSignUpSavedSessionAndRelogin() throws Exception {
        UserAccount account = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        boolean[] signedUp = {false};
        account.refreshLogin((success, msg) -> signedUp[0] = success);
        Loopback.await(() -> signedUp[0]);
        long mid = account.getUserId();
        assertTrue(account.isGuest());
        // The account's name holds the token that the server issued for this user, which
        // server.user(mid) reads back.
        assertEquals(server.user(mid).get("token"), account.getName());

        // Clearing the static holder makes getInstance build a new account from the saved state,
        // as a process restart would.
        AccountManager.sessionHolder = null;
        UserAccount restarted = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        // The user id matches before any network call, which shows the session came from storage.
        assertEquals(mid, restarted.getUserId());
        boolean[] done = {false, false};
        // done[0] ends the wait even on failure, and done[1] carries the result.
        restarted.refreshLogin((success, msg) -> {
            done[0] = true;
            done[1] = success;
        });
        Loopback.await(() -> done[0]);
        assertTrue(done[1]);
        assertEquals(server.user(mid).get("token"), restarted.getName());
    }

    /** A phone change of the signed-in account tells the listeners that follow its profile. */
    @Test
    public void phoneChangeNotifiesProfileListeners() throws Exception {
        UserAccount account = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        boolean[] signedUp = {false};
        account.refreshLogin((success, msg) -> signedUp[0] = success);
        Loopback.await(() -> signedUp[0]);
        int[] calls = {0};
        account.addRecordListener(() -> calls[0]++);
        account.setPhone("13700000007");
        assertEquals("13700000007", account.getPhone());
        // Exactly one notification is expected for one phone change.
        assertEquals(1, calls[0]);
    }

    /**
     * Filled by onEvent only while this instance is registered on the bus.
     */
    public final List<Object> stages = new ArrayList<>();

    public void onEvent(EnumHolder event) {
        // Only the logout stages: the child's chats may post unread-count updates meanwhile.
        if (event.getType() instanceof LogoutStage) stages.add(event.getType());
    }

    /** Phone login, then logout: the account falls back to a fresh guest and the logout stages go out on the bus. */
    @Test
    public void phoneLoginThenLogoutGivesNewGuest() throws Exception {
        UserAccount account = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        String[] error = {null};
        boolean[] done = {false};
        // The wrong password must produce a message before the right one is tried; the wait ends
        // on any non-null message.
        account.getService().loginWithPhone("86", "13800000000", "wrong", 1, (ok, code, msg) -> error[0] = msg);
        Loopback.await(() -> error[0] != null);
        account.getService().loginWithPhone("86", "13800000000", "123456", 1, (ok, code, msg) -> done[0] = ok);
        Loopback.await(() -> done[0]);
        // 1000000 is the id that the server gives this phone's account.
        assertEquals(1000000L, account.getUserId());
        assertFalse(account.isGuest());
        assertEquals("Lily", account.getNickname());

        EventBus.getDefault().register(this);
        try {
            account.logout();
            // Waits for a different non-zero id, which means the new guest has replaced the
            // logged-in user.
            Loopback.await(() -> account.getUserId() != 0 && account.getUserId() != 1000000L);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(account.isGuest());
        // Order matters: the before-logout stage must arrive first.
        assertEquals(List.of(LogoutStage.kBeforeLoggedOut, LogoutStage.kLoggedOut), stages);
    }
}
