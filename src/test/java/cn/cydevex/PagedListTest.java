package cn.cydevex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalia.Loopback;
import com.obvalia.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import cn.cydevex.pagedlist.NetworkPageLoader;
import cn.cydevex.ui.DataAdapter;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;
import cn.cydevex.ui.widget.queryview.QueryListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A paged list loads its pages from the app server and refreshes from the start. */
@RunWith(RobolectricTestRunner.class)
public class PagedListTest {
    private static final String LIST = "/wechat/wechatcourse/honor/commodity/list";

    /** The achievement shop's commodity list of one topic, as the app pages it. */
    static class CommodityNames extends NetworkPageLoader<String> {
        @Override
        protected void fillRequestParams(JSONObject body) {
            try {
                body.put("topicid", 1);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected String getRequestPath() {
            return LIST;
        }

        @Override
        protected NetworkClient getNetworkClient() {
            return NetworkClient.getInstance();
        }

        @Override
        protected boolean isItemSkipped(String item) {
            return false;
        }

        @Override
        protected String parseItem(JSONObject obj) {
            return obj.optString("name");
        }

        @Override
        protected void onLoadFailed(String errorMessage) {
        }
    }

    private static List<String> listCalls(AppServer server) {
        List<String> calls = new ArrayList<>();
        for (String call : server.calls) {
            if (call.endsWith(LIST)) calls.add(call);
        }
        return calls;
    }

    @Test
    public void loadsFirstAndNextPagesThenRefreshesFromTheStart() throws Exception {
        AppServer server = Loopback.server();
        int before = listCalls(server).size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommodityNames names = new CommodityNames();
        QueryListView list = new QueryListView(activity);
        activity.setContentView(list);
        list.bindData(names, new DataAdapter<String>(activity, names) {
            @Override
            protected View newView(int index, View convertView, ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setText((String) getItem(index));
                return view;
            }
        });

        list.scrollToTopAndRefresh();
        // The first page fills a screen with room to spare, so the list asks for the next pages
        // itself until the server says there are no more.
        Loopback.await(() -> names.getCount() == 5 && !names.hasMore());
        assertEquals(5, list.getRefreshableView().getAdapter().getCount());
        assertEquals("Whale", names.getItem(4));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
        assertFalse(list.isRefreshing());
        assertEquals(before + 3, listCalls(server).size());

        // A refresh starts again at offset 0: the same five, not an empty page past the end.
        list.scrollToTopAndRefresh();
        Loopback.await(() -> listCalls(server).size() == before + 6 && names.getCount() == 5);
        assertEquals("Starfish", names.getItem(0));
        assertEquals("Whale", names.getItem(4));
    }
}
