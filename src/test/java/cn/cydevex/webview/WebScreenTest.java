/*
 * Drives WebViewActivity through Robolectric. open() starts the activity through the router's /web
 * route. call() invokes the Java method call on the JavaScript interface the web view registered,
 * passing a JSON request with a fresh callId. It then idles the main looper and returns the last
 * JavaScript the web view evaluated, which is how replies reach the page. callAndWait covers
 * replies that arrive asynchronously by polling until the evaluated script carries the call's id.
 * The static counter ids is shared by both helpers and reset in setUp.
 */
package cn.cydevex.webview;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.os.Looper;
import android.view.View;

import com.analytics.agent.EventAgent;
import com.obvalia.Loopback;
import com.obvalia.account.AccountManager;
import com.obvalia.account.DefaultAccountEnvironment;
import com.obvalia.account.UserAccount;
import com.obvalia.route.Router;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.lang.reflect.Method;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Tests read logs, SMS codes and user records from this server.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.server();
        // With the counter reset, the first call in each test gets callId c1, which
        // opensUrlWithChrome asserts.
        ids = 0;
    }

    /** Opens the web screen by its route, /web?url=..., as links in the app do. */
    static WebViewActivity open(String url) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The target URL is encoded so its own query, such as ?x=1, stays inside the url parameter
        // instead of joining the route's query.
        assertTrue(Router.getInstance().open(host, "/web?url=" + URLEncoder.encode(url, "UTF-8")));
        // A plain activity is the launch point; the intent the router started is taken from its
        // shadow and used to build the web screen.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static android.webkit.WebView inner(WebViewActivity activity) {
        // The fragment's webView wraps the platform WebView, and getView returns the view whose
        // shadow records loads, scripts and clients.
        return (android.webkit.WebView) activity.getFragment().webView.getView();
    }

    /** The /web route opens the web screen, which loads the URL once flagged, with its navigation bar; a page call goes full screen. */
    @Test
    public void opensUrlWithChrome() throws Exception {
        WebViewActivity activity = open("https://m.app.example/game?x=1");
        WebViewFragment fragment = activity.getFragment();
        // The loaded URL gets one extra parameter, joined with & because the URL already has a
        // query.
        assertEquals("https://m.app.example/game?x=1&inpalfish=1", shadowOf(inner(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, fragment.navigationBar.getVisibility());
        // The reply passes the request's callId and an empty data object to the page's response
        // function, using the prefix held in RESPONSE.
        assertEquals(RESPONSE + "({\"callId\":\"c1\",\"data\":{}})",
                call(activity, "navigator", "setFullScreen", "{\"set_fullscreen\":1}"));
        assertEquals(View.GONE, fragment.navigationBar.getVisibility());
        assertEquals(View.VISIBLE, fragment.closeButton.getVisibility());
        // A link the page follows (no voice recorder set) can turn full screen off again.
        android.webkit.WebView inner = inner(activity);
        // Calling shouldOverrideUrlLoading directly stands for the page following a link;
        // set_fullscreen=2 in that link's query brings the bar back.
        shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "https://m.app.example/next?set_fullscreen=2");
        assertEquals(View.VISIBLE, fragment.navigationBar.getVisibility());
    }

    /** The page asks info, env and account, posts through http.post, and changes the phone with a code it asked for. */
    @Test
    public void bridgeInfoEnvAccountAndHttpPost() throws Exception {
        UserAccount account = loggedIn();
        WebViewActivity activity = open("https://m.app.example/game");
        // info lists the methods the bridge supports, including account.updatePhone, which is used
        // below.
        assertTrue(call(activity, "core", "info", "{}").contains("\"account.updatePhone\""));
        assertTrue(call(activity, "env", "checkAppInstall", "{\"app\":\"weibo\"}").contains("{\"installed\":false}"));
        // userInfo carries the phone number that loggedIn() signed in with.
        assertTrue(call(activity, "account", "userInfo", "{}").contains("13800000000"));

        // http.post answers only after the server replies, so callAndWait waits for this call's
        // id.
        String reply = callAndWait(activity, "http", "post", "{\"url\":\"/account/update_enname\",\"param\":{\"enname\":\"Lily Rose\",\"token\":\""
                + account.getName() + "\"}}");
        assertTrue(reply, reply.contains("\"enname\":\"Lily Rose\""));
        // The server issues a code for the new phone, and server.smsCode reads that code back for
        // updatePhone.
        callAndWait(activity, "http", "post", "{\"url\":\"/base/account/vcode/get\",\"param\":{\"area\":\"86\",\"phone\":\"13900000000\"}}");
        reply = callAndWait(activity, "account", "updatePhone", "{\"area\":\"86\",\"phone\":\"13900000000\",\"pw\":\"\",\"code\":\""
                + server.smsCode("86", "13900000000") + "\"}");
        assertFalse(reply, reply.contains("error"));
        assertEquals("13900000000", server.user(1000000L).get("phone"));
        server.user(1000000L).put("phone", "13800000000"); // the seed user, as other tests expect it

        reply = callAndWait(activity, "http", "post", "{\"url\":\"/no/such/api\",\"param\":{}}");
        // A path the server does not serve comes back as an error whose domain is http.
        assertTrue(reply, reply.contains("\"domain\":\"http\""));
        assertTrue(call(activity, "core", "nothing", "{}").contains("not support"));
        // Malformed input from the page is dropped, not thrown on the main thread.
        Object js = shadowOf(inner(activity)).getJavascriptInterface("PalfishBridgeAndroid");
        Method call = js.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        // Truncated JSON. The test passes only if neither the invoke nor the work idled on the
        // main looper throws.
        call.invoke(js, "{\"callId\":1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page saves a picture it drew (a data: URL) to storage. */
    @Test
    public void bridgeSavesImage() throws Exception {
        // The save writes to storage, so both storage permissions are granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        WebViewActivity activity = open("https://m.app.example/game");
        // A 4 by 4 red PNG is small but not empty. NO_WRAP keeps the base64 text on one line so it
        // fits inside a JSON string.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String reply = call(activity, "save", "saveImage", "{\"url\":\"data:image/png;base64,"
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        // Pulls the path value out of the reply and turns JSON-escaped slashes back into plain
        // ones.
        String path = reply.replaceAll(".*\"path\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        assertTrue(reply, new File(path).length() > 0);
    }

    /** Page logs reach the log server, analytics events the analytics agent. */
    @Test
    public void bridgeLogsAnalyticsAndTiming() throws Exception {
        WebViewActivity activity = open("https://m.app.example/game");
        call(activity, "log", "error", "{\"module\":\"game\",\"msg\":\"word audio missing\"}");
        call(activity, "analyze", "event", "{\"event\":\"word_done\",\"tag\":\"cat\"}");
        // The newest recorded event is the one the page just sent.
        EventAgent.Event event = EventAgent.getRecentEvents().get(EventAgent.getRecentEvents().size() - 1);
        assertEquals("word_done", event.eventId);
        assertEquals("cat", event.params.get("tag"));
        // Logs reach the server asynchronously, hence the wait.
        Loopback.await(() -> server.logs.toString().contains("word audio missing"));
    }

    /** App links the page follows with out-of-range numbers or a bare "%" in their JSON are taken over and dropped. */
    @Test
    public void appLinksWithLargeNumbersOrBarePercentAreDropped() throws Exception {
        WebViewActivity activity = open("https://m.app.example/game?x=1");
        android.webkit.WebView inner = inner(activity);
        android.webkit.WebViewClient client = shadowOf(inner).getWebViewClient();
        // 12345678901 is above the int maximum of 2147483647. The 20-digit id below is above the
        // long maximum of 9223372036854775807.
        assertTrue(client.shouldOverrideUrlLoading(inner, "example-spelling://app.example/applinks?type=12345678901&id=1"));
        assertTrue(client.shouldOverrideUrlLoading(inner, "example-spelling://app.example/applinks?type=2&id=12345678901234567890"));
        // The % in the title is not followed by two hex digits. A true return means the web view
        // does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(inner, "example-link://?json={\"type\":2,\"title\":\"Score 100%\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs any work the links posted, and the screen must still be open afterwards.
        assertFalse(activity.isFinishing());
    }

    /**
     * Logs in the seed phone through the account service. done becomes true only when the callback
     * reports ok, so the wait ends only on a successful login.
     */
    static UserAccount loggedIn() throws Exception {
        UserAccount account = (UserAccount) AccountManager.getInstance(new DefaultAccountEnvironment());
        boolean[] done = {false};
        account.getService().loginWithPhone("86", "13800000000", "123456", 1, (ok, code, msg) -> done[0] = ok);
        Loopback.await(() -> done[0]);
        return account;
    }

    /**
     * call() has already incremented ids, so the id built here is the one this request carried.
     */
    static String callAndWait(WebViewActivity activity, String module, String method, String param) throws Exception {
        String before = call(activity, module, method, param);
        String id = "\"callId\":\"c" + ids + "\"";
        Loopback.await(() -> String.valueOf(shadowOf(inner(activity)).getLastEvaluatedJavascript()).contains(id));
        return shadowOf(inner(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Every reply script starts with this guard, which checks that the page object and its
     * response function exist before calling it.
     */
    static final String RESPONSE = "window.PalfishBridgeWeb&&window.PalfishBridgeWeb.response&&window.PalfishBridgeWeb.response";
    static int ids;

    /**
     * Builds the request JSON by hand. setAccessible lets the reflective call reach the method
     * even when the interface class is not public.
     */
    static String call(WebViewActivity activity, String module, String method, String param) throws Exception {
        Object js = shadowOf(inner(activity)).getJavascriptInterface("PalfishBridgeAndroid");
        Method call = js.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(js, "{\"callId\":\"c" + (++ids) + "\",\"module\":\"" + module + "\",\"method\":\"" + method
                + "\",\"param\":" + param + "}");
        // Idling runs the work the bridge posted to the main looper, so synchronous replies are
        // evaluated before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(inner(activity)).getLastEvaluatedJavascript();
    }
}
