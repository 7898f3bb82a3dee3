/*
 * Process-wide holder for the bridge factory, the prototype delegate and the configuration, all
 * set together by init. Activities, delegates, views and params read them through getInstance, so
 * init must run before they do. createDelegate ties an activity to a web fragment and then lets
 * the prototype build the real delegate.
 */
package cn.cydevex.webview;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import cn.cydevex.res.R;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.DeviceUtils;

public class WebViewManager {

    private WebViewBridge bridgeFactory;
    private WebViewDelegate delegate;
    private WebViewConfig config;

    public static WebViewManager getInstance() {
        // The holder class is loaded only on first access, and Java class initialisation creates
        // this single instance once, lazily.
        return WebViewManagerHolder.INSTANCE;
    }

    private static class WebViewManagerHolder {
        private static final WebViewManager INSTANCE = new WebViewManager();
    }



    public void init(WebViewBridge bridgeFactory, WebViewDelegate delegate, WebViewConfig config) {
        this.bridgeFactory = bridgeFactory;
        this.delegate = delegate;
        this.config = config;
    }

    /**
     * 创建bridge
     */
    public WebViewBridge createBridge(Activity activity, BaseWebView webView) {
        return bridgeFactory.createBridge(activity, webView);
    }

    /**
     * 创建web delegate，用于Activity/Fragment和BaseWebView通讯
     */
    public WebViewDelegate createDelegate(FragmentActivity activity, int container, WebViewParam param, String tag) {
        // A fragment already present under the tag, for example after the activity is recreated,
        // is reused as is and the new param is not applied to it.
        WebViewFragment fragment =
                (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);

        if (null == fragment) {
            fragment = WebViewFragment.newInstance(param);
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            transaction.add(container, fragment, tag);
            // commit is asynchronous, so the fragment may not be attached yet when the delegate is
            // created and returned.
            transaction.commit();
        }
        // The registered delegate acts as a prototype; its createDelegate returns the instance
        // used for this activity and fragment.
        return delegate.createDelegate(activity, fragment);
    }

    public WebViewConfig getConfig() {
        return config;
    }

    public static class WebViewConfig {

        //////////////////////////////common//////////////////////

        public boolean landscapeAllowed = false;
        public boolean punchDetail = false;
        //////////////////////////////navigationBar///////////////

        /**
         * 是否需要显示Navigation bar
         */
        public boolean showNavigationBar = true;
        /**
         * 导航栏右上方分享按钮
         */
        public boolean showShareIcon = false;
        public int shareIconRes = R.drawable.web_icon_share_right;
        //导航栏返回按钮
        public int backIconRes = R.drawable.web_nav_back_blue;
        //导航栏背景色
        public int navBackgroundColor = Color.WHITE;
        //导航栏标题色
        public int defaultTextColor = ContextCompat.getColor(AppContext.getContext(), R.color.bg_33);
        //标题居中模式
        public int titleGravity = 0;
        //全屏模式，关闭按钮
        public int fullScreenCloseRes = R.drawable.web_full_screen_close;
        /**
         * These initialisers read the application context, so a config can only be built once that
         * context is available, and the padding values are computed then.
         */
        public int paddingLeft = DeviceUtils.dpToPx(16f, AppContext.getContext());
        public int paddingRight = DeviceUtils.dpToPx(16f, AppContext.getContext());
        //加粗字体
        public boolean boldTitle = true;
        //导航栏分割线颜色
        public int dividerColor = ContextCompat.getColor(AppContext.getContext(), R.color.divide_line_day);
        //打印网页日志
        public boolean debugEnabled = false;
        //页面暂停时暂停网页计时器
        public boolean timersEnabled = true;

    }
}
