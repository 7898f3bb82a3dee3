/*
 * Opens WebViewActivity on the game page through the router and drives its JavaScript bridge by
 * calling the bridge object's call method with a JSON envelope, as page script would. Replies come
 * back as JavaScript evaluated in the page's WebView. The helpers therefore read the last
 * evaluated script, and callAndWait waits until that script mentions the call's id. The tests
 * cover buying through the business module with two pay methods, sharing through the picker, and a
 * card share whose picture download fails. MediaJobsTest reuses setUp and the helpers, so those
 * are package-visible.
 */
package com.alvevel.spelling.navigation;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvalia.Loopback;
import com.obvalia.route.Router;
import com.alvevel.spelling.im.model.MessageCard;
import com.alvevel.spelling.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;

import appserver.MediaPayApi;
import cn.cydevex.ui.widget.XCProgressHUD;
import cn.cydevex.webview.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest {
    /**
     * The activity under test, rebuilt by setUp for each test from the intent the router started.
     */
    private WebViewActivity page;
    /**
     * Call-id counter: call pre-increments it, so the first call is p1 and callAndWait reads back
     * the id just sent.
     */
    private int ids;

    @Before
    public void setUp() throws Exception {
        // Starts the loopback server and lets it settle before any page loads.
        Loopback.server();
        Loopback.settle();
        // A plain host activity gives the router something to start from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The page URL is encoded because it travels as the url query parameter of the /web route.
        assertTrue(Router.getInstance().open(host, "/web?url=" + URLEncoder.encode("https://m.app.example/game", "UTF-8")));
        // Replays the intent the router started to build the real WebViewActivity.
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The page buys with Alipay: the order carries the page's values; the served Alipay SDK, with no Alipay app, does not pay. */
    @Test
    public void alipayDepositOrderIsPlacedAndNotPaid() throws Exception {
        int before = MediaPayApi.orders.size();
        // paycontext is itself a JSON string inside the JSON param, so its quotes are escaped
        // twice.
        String reply = callAndWait("business", "buy", "{\"paymethod\":1,\"amount\":100,\"paytype\":3,\"channel\":4,\"paycontext\":\"{\\\"productid\\\":7}\"}");
        assertTrue(reply, reply.contains("\"domain\":\"business\""));
        // Takes the entry with the largest key as the order just placed.
        Map<String, Object> order = MediaPayApi.orders.get(MediaPayApi.orders.keySet().stream().max(Long::compare).get());
        assertEquals(before + 1, MediaPayApi.orders.size());
        assertEquals(100L, ((Number) order.get("amount")).longValue());
        assertEquals(3L, ((Number) order.get("paytype")).longValue());
        assertEquals(4L, ((Number) order.get("channel")).longValue());
        assertTrue(String.valueOf(order.get("paycontext")).contains("\"productid\":7"));
        // The order stays unpaid because no Alipay app completes the payment.
        assertEquals(false, order.get("paid"));
    }

    /** The page buys with WeChat: no WeChat app takes the request; a pay answer WeChat hands to WXPayEntryActivity reaches the page. */
    @Test
    public void wechatDepositWithoutWeChatAndItsPayAnswer() throws Exception {
        String reply = callAndWait("business", "buy", "{\"paymethod\":2,\"amount\":100,\"paytype\":3,\"channel\":4,\"paycontext\":\"{}\"}");
        assertTrue(reply, reply.contains("\"domain\":\"business\""));
        // With no WeChat app present, the WeChat buy ends with this toast.
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());

        // Builds the entry activity directly and feeds it a cancelled PayResp, as WeChat would on
        // return.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        // The pay answer reaches the page as evaluated script, which the idle above lets run.
        assertTrue(last(), last().contains("User canceled"));
    }

    /** The page shares with the share picker, which offers WeChat with the page's title; WeChat gets the request (no WeChat app answers). */
    @Test
    public void pageSharesThroughThePicker() throws Exception {
        // prompt true asks for the share picker, which is then found by its WeChat label.
        call("social", "share", "{\"prompt\":true,\"title\":\"My words\",\"url\":\"https://m.app.example/words\",\"description\":\"Look\"}");
        Loopback.await(() -> find(page.getWindow().getDecorView(), "WeChat") != null);
        // The label found may not be the clickable view, so the loop below climbs parents until
        // one has a click listener.
        View wechat = find(page.getWindow().getDecorView(), "WeChat");
        while (!wechat.hasOnClickListeners()) wechat = (View) wechat.getParent();
        assertTrue(find(page.getWindow().getDecorView(), "My words") != null);
        wechat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A card whose picture cannot be fetched: picking a channel shows the progress, and the failed download takes it away. */
    @Test
    public void cardShareWithoutItsPictureEndsItsProgress() throws Exception {
        // Setting a MessageCard on the web view helper brings up the share channels; its picture
        // URL points at a missing file, so the download fails.
        page.getFragment().webView.getIWebViewHelper().setData(new MessageCard("Words", "", "", "https://m.app.example/words",
                "My words", "", "Look", "https://m.app.example/no-such-picture.png"));
        shadowOf(Looper.getMainLooper()).idle();
        View wechat = find(page.getWindow().getDecorView(), "WeChat");
        while (!wechat.hasOnClickListeners()) wechat = (View) wechat.getParent();
        wechat.performClick();
        // The progress shows at once on the click, before the download's result.
        assertTrue(XCProgressHUD.isShowing(page));
        Loopback.await(() -> !XCProgressHUD.isShowing(page));
    }

    String last() {
        // Bridge replies and events arrive as evaluated script; this returns the latest, or null
        // before any.
        return shadowOf((android.webkit.WebView) page.getFragment().webView.getView()).getLastEvaluatedJavascript();
    }

    String call(String module, String method, String param) throws Exception {
        android.webkit.WebView web = (android.webkit.WebView) page.getFragment().webView.getView();
        // Looks up the object registered under PalfishBridgeAndroid and invokes its call(String)
        // by reflection, so the test needs no compile-time type for it.
        Object js = shadowOf(web).getJavascriptInterface("PalfishBridgeAndroid");
        Method call = js.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        // Builds {callId, module, method, param} with param inserted as is, so param must already
        // be valid JSON.
        call.invoke(js, "{\"callId\":\"p" + (++ids) + "\",\"module\":\"" + module + "\",\"method\":\"" + method
                + "\",\"param\":" + param + "}");
        // The idle lets replies given during the call be evaluated; replies that come later need
        // callAndWait.
        shadowOf(Looper.getMainLooper()).idle();
        return last();
    }

    String callAndWait(String module, String method, String param) throws Exception {
        call(module, method, param);
        // ids now holds the id just sent; the quotes keep p1 from matching p12.
        String id = "\"p" + ids + "\"";
        Loopback.await(() -> last() != null && last().contains(id));
        return last();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string, the view itself
     * included; null if none.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
