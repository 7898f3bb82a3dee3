/*
 * A page loader for the web package list: it posts to a fixed path through the shared network
 * client for this context, tags each request with the app's product name, and turns every returned
 * JSON item into a WebPackageInfo.
 */
package cn.cydevex.web;

import android.content.Context;

import cn.cydevex.pagedlist.NetworkPageLoader;
import com.obvalia.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The package list WebPackageManager downloads from: pages of {url, installdir, version} items.
 */
public class WebPackageListLoader extends NetworkPageLoader<WebPackageInfo> {
    private final Context context;

    public WebPackageListLoader(Context context) {
        this.context = context;
    }

    @Override
    protected void fillRequestParams(JSONObject body) {
        try {
            // The product is the package name plus "_android"; if put fails, the error is printed
            // and the request goes out without it.
            body.put("product", context.getPackageName() + "_android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getRequestPath() {
        return "/base/app/h5/webpackage/list";
    }

    @Override
    protected NetworkClient getNetworkClient() {
        return NetworkClient.getInstance(context);
    }

    @Override
    protected boolean isItemSkipped(WebPackageInfo item) {
        return false;
    }

    @Override
    protected WebPackageInfo parseItem(JSONObject obj) {
        return WebPackageInfo.fromJson(obj);
    }

    @Override
    protected void onLoadFailed(String errorMessage) {
    }
}
