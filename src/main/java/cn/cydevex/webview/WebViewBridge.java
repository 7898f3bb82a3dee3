/*
 * Contract for the JavaScript bridge attached to each BaseWebView. WebViewManager keeps one
 * instance as a factory and calls createBridge for every WebView, which receives the new bridge.
 */
package cn.cydevex.webview;

import android.app.Activity;

import cn.cydevex.web.WebBridge2;
import com.obvalia.log.ParamMap;
import com.obvalia.statistics.ShareUtils;

import java.io.Serializable;

public interface WebViewBridge{


    WebViewBridge createBridge(Activity activity, BaseWebView webView);

    void setData(Serializable serializable);

    String getCurrentUrl();
    boolean isValidRoute(String route);
    void reload();

    boolean isLoaded();

    void onBackPressed();

    void release();

    void registerJsApi(ParamMap param, WebBridge2.ShareCallback callback, ShareUtils.SharePlatform platform);
}
