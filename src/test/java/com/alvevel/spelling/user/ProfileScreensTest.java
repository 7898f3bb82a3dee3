/*
 * Checks, under Robolectric against the loopback app server, that the signed-in child's own
 * profile and own learning stats are kept in their managers' caches. Each test first runs setUp,
 * which starts the server, lets pending work settle, creates the UserInfoManager singleton and
 * only then signs in. The stats helper turns UserLearnInfoManager's callback API into a blocking
 * call. learnCalls counts the requests that reach the learn endpoint, so an unchanged count shows
 * that a repeated read came from the cache and not from the server.
 */
package com.alvevel.spelling.user;

import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.user.achievement.data.LearningStats;
import com.alvevel.spelling.user.learn.UserLearnInfoManager;
import com.obvalia.Loopback;
import com.obvalia.image.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;

/** The own profile and learning-stats caches, with the seed's child signed in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        Loopback.settle();
        // The singleton exists before signIn, and the first test then waits for the profile that
        // the sign-in fetched.
        UserInfoManager.getInstance();
        Loopback.signIn("13800000000");
    }

    /** The sign-in fetches the own profile; the own stats are fetched once, then served from the cache. */
    @Test
    public void ownProfileAndStatsAreCached() throws Exception {
        Loopback.await(() -> UserInfoManager.getInstance().getUserInfo() != null);
        assertEquals("Lily", UserInfoManager.getInstance().getUserInfo().getName());

        LearningStats first = stats(1000000L);
        assertEquals(12L, first.getDayCount());
        // Snapshot of the endpoint hits after the first fetch; equal results alone would not prove
        // caching, so the count must also stay the same after the second stats(1000000L).
        long calls = learnCalls();
        assertEquals(first, stats(1000000L));
        assertEquals(calls, learnCalls());
    }

    /** A fetch of another user's stats leaves the own cached stats as they were. */
    @Test
    public void anotherUsersStatsDoNotReplaceOwn() throws Exception {
        LearningStats own = stats(1000000L);
        // User 900001 has a day count of 2 where the own user has 12, so if that result leaked
        // into the own cache, the next equality would fail.
        assertEquals(2L, stats(900001L).getDayCount());
        assertEquals(own, stats(1000000L));
    }

    private long learnCalls() {
        // server.calls piles up over the whole test, so this count is only compared before and
        // after a step, never checked as an absolute value.
        return server.calls.stream().filter(c -> c.endsWith("/ugc/picturebook/user/learn/get")).count();
    }

    private static LearningStats stats(long uid) throws InterruptedException {
        // A one-element array lets the anonymous callback store its result, because a captured
        // local must be effectively final.
        LearningStats[] got = {null};
        UserLearnInfoManager.getInstance().get(uid, new UserLearnInfoManager.LearnInfoCallback() {
            @Override
            public void onSuccess(LearningStats learningStats, ShellPaperVip shellPaperVip, UserInfo userInfo) {
                got[0] = learningStats;
            }

            @Override
            public void onFailure(String msg) {
            }
        });
        Loopback.await(() -> got[0] != null);
        return got[0];
    }
}
