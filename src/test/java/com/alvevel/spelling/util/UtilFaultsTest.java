package com.alvevel.spelling.util;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.alvevel.spelling.ui.widget.InteractTextView;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.alvevel.spelling.user.achievement.data.CommodityListRequest;
import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the lower packages' mends rest on: the press fade, a real ApiRequest's paging hooks. */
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
        assertEquals(0.4f, view.getAlpha(), 0.001f);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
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
        list.addLoadCallback((success, fresh, error) -> done[0] = success);
        list.refresh();
        Loopback.await(() -> done[0]);
        assertTrue(list.hasMore());
        done[0] = false;
        list.loadMore();
        Loopback.await(() -> done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((CommodityInfo) list.getItem(i)).getName());
        assertEquals(List.of("Starfish", "Seahorse", "Octopus", "Dolphin"), names);
    }
}
