// Stand-in for the device's web engine under Robolectric's WebView (registered by the start): a page
// load (loadUrl) fetches the URL, through the host setting for a web address, and tells the web view
// client as the engine does: the page started, then finished, or for a page it cannot reach the
// load error first. It renders nothing and runs no script. Not a browser engine.
package device;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:")) return;
        // the engine's callbacks come on the main thread after the call: the page starts, is fetched, finishes
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, url, null);
        });
        main.post(() -> {
            boolean reached = url.startsWith("about:") || reach(url);
            WebViewClient client = getWebViewClient();
            if (client == null) return;
            if (!reached) client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_FAILED", url);
            client.onPageFinished(view, url);
        });
    }

    /** Whether the page's address answers (a host that answers, a file that exists). */
    private static boolean reach(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // a web server's answer, an error status too, is a page; a file must exist
            if (connection instanceof HttpURLConnection) return ((HttpURLConnection) connection).getResponseCode() > 0;
            connection.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
