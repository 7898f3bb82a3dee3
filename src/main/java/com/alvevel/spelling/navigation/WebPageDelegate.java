package com.alvevel.spelling.navigation;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import cn.cydevex.webview.BaseWebViewDelegate;
import cn.cydevex.webview.WebViewDelegate;
import cn.cydevex.webview.WebViewFragment;

/**
 * The app's web screen delegate. The instance handed to WebViewManager.init is only a factory;
 * each web screen gets its own delegate bound to its activity and fragment.
 */
public class WebPageDelegate extends BaseWebViewDelegate {

    public WebPageDelegate(Activity activity, WebViewFragment fragment) {
        super(activity, fragment);
    }

    @Override
    public WebViewDelegate createDelegate(FragmentActivity activity, WebViewFragment fragment) {
        return new WebPageDelegate(activity, fragment);
    }
}
