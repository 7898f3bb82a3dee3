/*
 * The concrete web page activity and its static launchers. Each launcher builds a WebViewParam,
 * sets its flags before setUrl (which parses the URL using those flags), stores it under the param
 * extra key and starts the activity, for a result only when the request code is zero or more.
 * onCreate reads the param back and finishes early when it is missing, of another type or has an
 * empty URL; otherwise it shows the web fragment and sets up the status bar.
 */
package cn.cydevex.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import cn.cydevex.media.ActivityUtils;
import cn.cydevex.media.StatusBarUtil;
import cn.cydevex.res.R;
import com.obvalia.route.Router;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends BaseWebViewActivity {
    public static void startWebView(Activity activity, String url, int requestCode) {
        if (null != activity) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            WebViewParam param = new WebViewParam();
            // These flags must be set before setUrl, because setUrl runs parseUrl, which reads
            // them to append the in-app flag and decide landscape compatibility.
            param.setAppendInAppFlag(true);
            param.setOrientationCompatible(true);
            param.setUrl(url);
            intent.putExtra("ext_webview_param", param);
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }


    public static void openUrl(Context host, String url) {
        // A request code of -1 starts the activity without waiting for a result.
        openUrlWithCallback(host, url, "", true, null, null, -1);
    }

    public static void openUrlWithCallback(Context host,
                                           String url, String subTitle,
                                           boolean appendInAppFlag,
                                           WebViewFragment.RightButtonParam callback,
                                           Serializable extra,
                                           int requestCode) {
        Activity activity = ActivityUtils.getActivity(host);
        if (null != activity) {
            String encodedUrl;
            try {
                // The encoded form is used only for the router history entry; launch still
                // receives the raw URL. If UTF-8 is reported as unsupported, the raw URL is
                // recorded instead.
                encodedUrl = URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                encodedUrl = url;
            }
            //记录router路径
            Router.getInstance().addHistory(new Pair<String, String>( WebViewActivity.class.getName(), encodedUrl));
            launch(activity, url, subTitle, appendInAppFlag, callback, extra, requestCode);
        }
    }

    public static void launch(Activity activity,
                              String url, String subTitle,
                              boolean appendInAppFlag,
                              Object callback,
                              Object extra,
                              int requestCode) {
        if (null != activity) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            WebViewParam param = new WebViewParam();
            param.setSubTitle(subTitle);
            param.setAppendInAppFlag(appendInAppFlag);
            param.setOrientationCompatible(false);
            param.setUrl(url);
            // Callback and extra arrive as Object and are kept only when they have the expected
            // type; anything else is dropped without error.
            if (null != callback && callback instanceof WebViewFragment.RightButtonParam) {
                param.setCallback((WebViewFragment.RightButtonParam) callback);
            }

            if (null != extra && extra instanceof Serializable) {
                param.setExtra((Serializable) extra);
            }

            intent.putExtra("ext_webview_param", param);
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    @Override
    @RequiresApi
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra also fails this instanceof check, so the activity finishes instead
            // of showing an empty page.
            if (!(getIntent().getSerializableExtra("ext_webview_param") instanceof WebViewParam)) {
                finish();
                return;
            } else {
                param = (WebViewParam) getIntent().getSerializableExtra("ext_webview_param");
            }
            if (TextUtils.isEmpty(param.getUrl())) {
                finish();
                return;
            }
        } catch (Exception e) {
            // Any exception while reading the extra ends here and finishes the activity.
            e.printStackTrace();
            finish();
            return;
        }
        // Runs after the param is assigned, since showWebFragment returns early while getParam is
        // null.
        showWebFragment(R.id.vgFragment);

        if (param.isImmersive()) {
            StatusBarUtil.applyDefaultStatusBar(this);
            StatusBarUtil.applyDefaultDarkStatusBar(this);
        }
        else {
            // Without immersive mode the status bar gets its own black background instead of the
            // page drawing behind it.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Null until onCreate reads the intent, so getParam returns null before then.
     */
    private WebViewParam param;

    @Override
    public WebViewParam getParam() {
        return param;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_webview_lib;
    }
}
