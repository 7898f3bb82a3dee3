/*
 * Registers three route handlers with the shared Router each time onRefresh runs, and none before
 * that. The /web route opens a decoded URL in WebViewActivity. The /offline_web route opens a file
 * from a local web package and, when the file is missing, waits for a package update before
 * opening it. The offline URL scheme asks OfflinePackageManager for a project and opens its local
 * copy or, on downgrade, its online URL. A handler returns true when it has opened a page or
 * started to resolve one, and false when a needed parameter is missing or the open is deferred.
 */
package com.alvevel.spelling.navigation;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;

import cn.cydevex.callback.RefreshCallback;
import cn.cydevex.model.OfflinePackageManager;
import cn.cydevex.ui.widget.XCProgressHUD;
import cn.cydevex.web.WebPackageManager;
import cn.cydevex.webview.WebViewActivity;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.ui.widget.WavingProcessDialog;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebRouteRegistrar implements RefreshCallback {
    @Override
    public void onRefresh() {
        registerRoutes();
    }

    private void registerRoutes(){
        Router.getInstance().addRoute("/web", new Router.RouteHandler() {
            @Override
            public boolean handle(final Activity activity, ParamMap paramMap) {
                String url = paramMap.getString("url");
                // An absent or empty url means the route is not handled.
                if (null == url || 0 == url.length()) return false;

                try {
                    // Every Java platform must support UTF-8, so the rethrow is not expected to
                    // fire. Decoding turns %2F back into /, for example.
                    url = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                if (null == url || 0 == url.length() ) return false;

                // The history entry pairs the web activity's class name with the route's name.
                Router.getInstance().addHistory(new Pair<>(WebViewActivity.class.getName(), paramMap.getName()));
                WebViewActivity.openUrl(activity, url);
                return true;
            }
        });

        Router.getInstance().addRoute("/offline_web", new Router.RouteHandler() {
            @Override
            public boolean handle(final Activity activity, final ParamMap paramMap) {
                String file = paramMap.getString("file");
                if (null == file || 0 == file.length()) {
                    return false;
                }

                final String uri = WebPackageManager.toFileUri(file);
                // filePath is what gets tested for existence, while uri is what the web view
                // opens.
                final String filePath = WebPackageManager.stripQuery(uri);

                // Defaults to 0 when the route gives no request code.
                final int requestCode = paramMap.getInt("request_code", 0);
                // 本地文件不存在时先更新离线包，更新完成后再打开
                if (!(new File(filePath)).exists()) {
                    final WebPackageManager manager = WebPackageManager.getInstance();
                    // Starts an update check and shows a progress dialog that a touch cannot
                    // dismiss until the update finishes.
                    manager.checkUpdate(true);

                    WavingProcessDialog.show(activity).setOnTouchHide(false);

                    WebPackageManager.UpdateCallback callback = new WebPackageManager.UpdateCallback() {
                        @Override
                        public void onFinished() {
                            WavingProcessDialog.hide(activity);
                            // Removing the callback makes it run only once. It then gives up if
                            // the activity has died in the meantime, or shows a toast if the
                            // update still did not produce the file.
                            manager.clearCallback();

                            if (BaseActivity.isActivityDead(activity)) {
                                return;
                            }

                            if (!(new File(filePath)).exists()) {
                                ToastUtils.showShort(R.string.web_local_cant_open);
                                return;
                            }

                            WebViewActivity.startWebView(activity, uri, requestCode);
                            // History is recorded on this deferred path only; the direct open
                            // below adds none.
                            Router.getInstance().addHistory(new Pair<String, String>(WebViewActivity.class.getName(), paramMap.getName()));
                        }
                    };

                    manager.setUpdateCallback(callback);
                    // Returns false even though the page may still open once the update finishes.
                    return false;
                }

                WebViewActivity.startWebView(activity, uri, requestCode);
                return true;
            }
        });

        Router.getInstance().registerScheme("palfishoffline://", new Router.RouteHandler() {
            @Override
            public boolean handle(final Activity activity, ParamMap paramMap) {
                String url = paramMap.getString("url");
                if (TextUtils.isEmpty(url)) {
                    return false;
                }

                // The one-argument decode uses the platform's default charset.
                url = URLDecoder.decode(url);
                String query = "";
                // Splits off the query so the project lookup gets a bare path: proj/index.html?a=1
                // gives path proj/index.html and query ?a=1. A ? at position 0 is not split, so
                // the whole string stays the path.
                int index = url.indexOf("?");
                if (index > 0) {
                    query = url.substring(index);
                }

                if (index > 0) {
                    url = url.substring(0, index);
                }

                final String path = url;
                final String queryPath = query;
                OfflinePackageManager.getProject(url, new OfflinePackageManager.ProjectCallback() {
                    @Override
                    public void onUpdating(String projectName) {
                        // The HUD stays up until onUpdateFinished hides it.
                        XCProgressHUD.show(activity);
                    }

                    @Override
                    public void onUpdateFinished(String projectName) {
                        XCProgressHUD.hide(activity);
                        // After an update the project is looked up again. This second lookup
                        // ignores further update and failure callbacks and acts only on an
                        // available or downgraded result.
                        OfflinePackageManager.getProject(path, new OfflinePackageManager.ProjectCallback() {
                            @Override
                            public void onUpdating(String projectName) {

                            }

                            @Override
                            public void onUpdateFinished(String projectName) {

                            }

                            @Override
                            public void onAvailable(String projectName, String localPath) {
                                openLocalFile(activity, localPath, queryPath);
                            }

                            @Override
                            public void onDowngrade(String projectName, String onlineUrl) {
                                if (!TextUtils.isEmpty(onlineUrl)) {
                                    WebViewActivity.openUrl(activity, onlineUrl);
                                }
                            }

                            @Override
                            public void onFailed(String projectName) {

                            }
                        });
                    }

                    @Override
                    public void onAvailable(String projectName, String localPath) {
                        openLocalFile(activity, localPath, queryPath);
                    }

                    @Override
                    public void onDowngrade(String projectName, String onlineUrl) {
                        if (!TextUtils.isEmpty(onlineUrl)) {
                            WebViewActivity.openUrl(activity, onlineUrl);
                        }
                    }

                    @Override
                    public void onFailed(String projectName) {

                    }
                });
                // Returns true at once, before any callback has opened a page; a failed lookup
                // opens nothing.
                return true;
            }
        });
    }

    private void openLocalFile(final Activity activity, String localPath, String query) {
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            WebViewActivity.openUrl(activity, "file://" + localPath + query);
        }
    }
}
