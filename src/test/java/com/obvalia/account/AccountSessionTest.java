package com.obvalia.account;

import com.obvalia.Loopback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        AccountManager.sessionHolder = null;
    }

    /** J6: a first start signs up a guest, the session is saved, and the next start logs in again by nonce. */
    @Test
    public void guestSignUpSavedSessionAndRelogin() throws Exception {
        UserAccount account = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        account.refreshLogin(null);
        Loopback.await(() -> account.getLastModified() != 0);
        long mid = account.getLastModified();
        assertTrue(account.isGuest());
        assertEquals(server.user(mid).get("token"), account.getName());

        AccountManager.sessionHolder = null;
        UserAccount restarted = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        assertEquals(mid, restarted.getLastModified());
        boolean[] done = {false, false};
        restarted.refreshLogin((success, msg) -> {
            done[0] = true;
            done[1] = success;
        });
        Loopback.await(() -> done[0]);
        assertTrue(done[1]);
        assertEquals(server.user(mid).get("token"), restarted.getName());
    }
}
