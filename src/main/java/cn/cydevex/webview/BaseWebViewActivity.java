/*
 * Hosts a single web fragment for an activity whose subclass supplies the page parameters and
 * layout. onCreate sets the layout and picks the orientation from the screen size and the shared
 * WebViewManager config, so WebViewManager.init must have run first. showWebFragment asks the
 * manager for a delegate, which finds or adds the fragment under a fixed tag. After that, key
 * presses, activity results, URL-loaded events, close requests and landscape padding are forwarded
 * to that delegate; before it exists they do nothing. Page tracking follows resume and pause, and
 * HTTP tasks tagged with this activity are cancelled on destroy.
 */
package cn.cydevex.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import cn.cydevex.media.ActivityUtils;
import cn.cydevex.media.AndroidUtils;
import com.analytics.page.PageTracker;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.permission.PermissionManager;

public abstract class BaseWebViewActivity extends FragmentActivity implements WebViewDelegate{
    public abstract WebViewParam getParam();
    public abstract int getLayoutId();

    /**
     * Created by the first showWebFragment call that passes its checks and then reused, so later
     * calls do not ask the manager again.
     */
    private WebViewDelegate delegate;

    /**
     * The activity's own factory method returns null; the delegate in use comes from the prototype
     * registered with WebViewManager.
     */
    @Override
    public WebViewDelegate createDelegate(FragmentActivity activity, WebViewFragment fragment) {
        return null;
    }

    public void showWebFragment(int container) {
        // Does nothing when the subclass has no param yet or the activity is already destroyed, so
        // an early call shows nothing and creates no delegate.
        if (null == getParam() || ActivityUtils.isActivityDestroyed(this)) {
            return;
        }

        if (null == delegate) {
            delegate = WebViewManager.getInstance().createDelegate(this, container, getParam(), "webveiw_fragment_tag");
        }

        // A fragment found again by tag may have been hidden, so it is shown to make a repeated
        // call bring the page back. A freshly added fragment is not hidden and needs no
        // transaction.
        WebViewFragment fragment = delegate.getFragment();
        if (null != fragment && fragment.isHidden()) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show(fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // 大屏且允许横屏时不锁定方向，否则锁定竖屏
        if (AndroidUtils.isLargeScreen(this)
                && WebViewManager.getInstance().getConfig().landscapeAllowed) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPagePause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any HTTP tasks that were started with this activity as their tag.
        HttpTask.cancelByTag(this);
        System.gc();
    }

    @Override
    public WebViewFragment getFragment() {
        return null == delegate ? null : delegate.getFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies padding from the param's landscapeCompat on every configuration change when a param exists.
        WebViewParam param = getParam();
        if (null != param) {
            onLandscapeCompatChanged(param.isLandscapeCompat());
        }
    }

    @Override
    public void onLandscapeCompatChanged(boolean needCompat) {
        if (null != delegate) {
            delegate.onLandscapeCompatChanged(needCompat);
        }
    }

    @Override
    public void onWebRequestClose() {
        if (null != delegate) {
            delegate.onWebRequestClose();
        }
    }

    @Override
    public void onUrlLoaded(String landscape, boolean statusBarTransLucent) {
        if (null != delegate) {
            delegate.onUrlLoaded(landscape, statusBarTransLucent);
        }
    }

    @Override
    public void onWebViewAttached(BaseWebView webView) {
        // The bridge is installed on every attached WebView even before a delegate exists, using
        // the factory given to WebViewManager.init.
        webView.setWebViewHelper(WebViewManager.getInstance().createBridge(this, webView));

        if (null != delegate) {
            delegate.onWebViewAttached(webView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from the delegate consumes the key; false falls back to default handling.
        // With no delegate every key goes to super.onKeyDown.
        if (null != delegate) {
            return delegate.onKeyDown(keyCode, event)
                    ? true
                    : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != delegate) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results go to the shared PermissionManager; the delegate never receives them.
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }
}
