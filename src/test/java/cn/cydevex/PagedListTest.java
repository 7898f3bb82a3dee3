package cn.cydevex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalia.network.NetworkClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.cydevex.pagedlist.NetworkPageLoader;
import cn.cydevex.ui.DataAdapter;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;
import cn.cydevex.ui.widget.queryview.QueryListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J74: a paged list loads its pages from a loopback server and refreshes from the start. */
@RunWith(RobolectricTestRunner.class)
public class PagedListTest {
    private static final String[] WORDS = {"apple", "bread", "chair", "dream", "eagle"};
    private final List<Long> offsets = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Serves WORDS two at a time from the posted offset, as the app server's list APIs do. */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/words", exchange -> {
          try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int offset = (int) body.optLong("offset");
            offsets.add((long) offset);
            JSONArray items = new JSONArray();
            for (int i = offset; i < Math.min(offset + 2, WORDS.length); i++) {
                items.put(new JSONObject().put("word", WORDS[i]));
            }
            int next = offset + items.length();
            JSONObject ent = new JSONObject().put("items", items).put("offset", next).put("more", next < WORDS.length);
            byte[] out = new JSONObject().put("ret", 1).put("data", new JSONObject().put("ent", ent)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
          } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
          }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    static class WordList extends NetworkPageLoader<String> {
        private final String url;

        WordList(String url) {
            this.url = url;
        }

        @Override
        protected void fillRequestParams(JSONObject body) {
        }

        @Override
        protected String getRequestPath() {
            return url;
        }

        @Override
        protected NetworkClient getNetworkClient() {
            return NetworkClient.getInstance();
        }

        @Override
        protected boolean isItemValid(String item) {
            return false;
        }

        @Override
        protected String parseItem(JSONObject obj) {
            return obj.optString("word");
        }

        @Override
        protected void onLoadFailed(String errorMessage) {
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void loadsFirstAndNextPagesThenRefreshesFromTheStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkClient.getInstance(activity).setBaseUrl(startServer());
        WordList words = new WordList("/words");
        QueryListView list = new QueryListView(activity);
        activity.setContentView(list);
        list.bindData(words, new DataAdapter<String>(activity, words) {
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
        waitFor(() -> words.getCount() == 5 && !words.hasMore());
        assertEquals(5, list.getRefreshableView().getAdapter().getCount());
        assertEquals("eagle", words.getItem(4));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
        assertFalse(list.isRefreshing());
        assertEquals(List.of(0L, 2L, 4L), offsets);

        list.scrollToTopAndRefresh();
        waitFor(() -> offsets.size() > 3);
        assertEquals(Long.valueOf(0), offsets.get(3));
    }
}
