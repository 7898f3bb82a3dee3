/*
 * Robolectric tests for sharing. The first test gets share texts for the "attainment" key through
 * ShareHelper's companion, puts them into a ShareHelper dialog on a plain Activity, and taps the
 * WeChat entry after the main looper has drawn it. The second hands a QQ link share to the share
 * manager and then replays QQ's cancel answer on that manager. Both tests record each reported
 * share result through the same list-backed callback.
 */
package com.alvevel.spelling.thirdpart.share;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.gsonparsemodel.ShareInfoItem;
import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.obvalia.statistics.ShareUtils;
import cn.cydevex.web.WebBridge2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest {

    /** The share texts come from the server; the share dialog offers WeChat and hands the choice to the share manager. */
    @Test
    public void shareInfoAndShareDialog() throws Exception {
        Loopback.server();
        // A one-element array lets the lambda store the fetched item, since a lambda may not
        // assign a local variable.
        ShareInfoItem[] item = new ShareInfoItem[1];
        // The lambda returns null because the companion's callback type needs a return value.
        ShareHelper.Companion.fetchShareInfo("attainment", found -> { item[0] = found; return null; });
        Loopback.await(() -> item[0] != null);
        assertEquals("My sea world", item[0].getTitle());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper helper = new ShareHelper(activity);
        helper.setContent(item[0].getTitle(), item[0].getDesc(), item[0].getShareurl(), null, item[0].getLogo());
        List<Boolean> results = new ArrayList<>();
        helper.setShareCallback(callback(results));
        helper.showShareDialog("Share", false);
        // Idling the main looper runs the posted work that shows the dialog, so its views exist
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // The label is found by its visible text through a depth-first search from the activity's
        // decor view.
        View wechat = find(activity.getWindow().getDecorView(), "WeChat");
        assertNotNull(wechat);
        while (!wechat.hasOnClickListeners()) wechat = (View) wechat.getParent();
        wechat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A QQ share that QQ answers with a cancel is reported as not shared (QQ is off in this build, so the answer is given here as the QQ SDK gives it). */
    @Test
    public void qqCancelIsNotASuccessfulShare() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        // The callback collects the result that the manager reports for this share.
        AppServices.getShareManager().shareLink(ShareUtils.SharePlatform.kQQ, activity, "Title", "Text",
                "https://m.app.example/words", null, null, false, null, callback(results));
        // QQ's answer to the share it was handed: the user cancelled it
        AppServices.getShareManager().onCancel();
        // Exactly one report is expected, and it must be false.
        assertEquals(1, results.size());
        assertFalse(results.get(0));
    }

    /**
     * Ignores which platform was picked and appends each reported success flag, so the list holds
     * the results in the order they arrived.
     */
    private static WebBridge2.ShareCallback callback(List<Boolean> results) {
        return new WebBridge2.ShareCallback() {
            @Override
            public void onShareSelected(ShareUtils.SharePlatform platform) {
            }

            @Override
            public void onShareResult(boolean success, ShareUtils.SharePlatform platform) {
                results.add(success);
            }
        };
    }

    private static TextView find(View view, String text) {
        // contentEquals compares the CharSequence contents, so styled text also matches plain
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null means that neither this view nor any child shows the text.
        return null;
    }

    /**
     * Wraps Robolectric's shadowOf so this file can call it without a static import.
     */
    private static org.robolectric.shadows.ShadowLooper shadowOf(Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }
}
