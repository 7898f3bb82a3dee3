/*
 * Links a host activity to its web fragment: fragment host callbacks plus key, activity-result and
 * fragment access, with createDelegate building per-activity instances from a registered
 * prototype.
 */
package cn.cydevex.webview;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public interface WebViewDelegate extends WebViewFragment.WebViewHost {
    WebViewDelegate createDelegate(FragmentActivity activity, WebViewFragment fragment);

    WebViewFragment getFragment();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
