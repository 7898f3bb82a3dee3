/*
 * Default delegate behaviour, tied to one activity and one web fragment passed in at construction.
 * It turns page requests into activity actions: orientation codes sent after a URL loads, a close
 * request as a back press, back keys decided by the fragment, and activity results passed to the
 * fragment's file chooser. Landscape compatibility is shown by padding the activity's root
 * container.
 */
package cn.cydevex.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

public abstract class BaseWebViewDelegate implements WebViewDelegate{

    protected Activity activity;
    private WebViewFragment fragment;

    public BaseWebViewDelegate(Activity activity, WebViewFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onLandscapeCompatChanged(boolean needCompat) {
        if(null == activity) {
            return;
        }
        View container = ViewUtils.getRootContainer(activity);
        if(null == container) {
            return;
        }
        // Example: width 1920 and height 1080 in landscape give 1080*375/620 = 653.2, so width =
        // (int)(1920 - 653.2) = 1266 and 633 px of padding on each side, leaving a 654 px column
        // with a 375:620 shape. In portrait, or without compat, the padding is cleared.
        if(needCompat
                && !AndroidUtils.isPortrait(activity)) {
            // 宽度为屏幕高度/620*375
            int width = (int)(AndroidUtils.getScreenWidth(activity) - AndroidUtils.getScreenHeight(activity)*375/620f);
            container.setPadding(width/2, 0, width/2, 0);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onWebRequestClose() {
        if(null != activity) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onUrlLoaded(String orientation, boolean statusBarTransLucent) {
        if(null == activity) {
            return;
        }

        if (TextUtils.isEmpty(orientation)) {
            // 使用默认行为
            this.applyOrientation(statusBarTransLucent);
        } else {
            // "1" forces landscape, "2" forces portrait, "3" and an empty value fall back to
            // applyOrientation; any other code leaves the orientation as it is.
            switch (orientation) {
                case "1":
                    // 强制横屏
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case "2":
                    // 强制竖屏
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "3":
                    // 自适应
                    this.applyOrientation(statusBarTransLucent);
                    break;
                default:
                    // nothing
            }

        }
    }

    protected void applyOrientation(boolean statusBarTransLucent) {
        // A translucent status bar selects sensor landscape; otherwise the rule matches the one
        // BaseWebViewActivity applies in onCreate.
        if (statusBarTransLucent) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // 大屏且允许横屏时不锁定方向，否则锁定竖屏
            if (AndroidUtils.isLargeScreen(activity)
                    && WebViewManager.getInstance().getConfig().landscapeAllowed) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onWebViewAttached(BaseWebView webView) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the fragment's answer for the back key, which the activity treats as consumed
        // when true; every other key, or a missing fragment, gives false so the activity handles
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && null != getFragment()) {
            return getFragment().shouldFinishOnBack();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != getFragment()) {
            getFragment().onFileChooserResult(requestCode, resultCode, data);
        }
    }


    @Override
    public WebViewFragment getFragment() {
        return fragment;
    }
}
