/*
 * On each refresh, registers a route that launches another app by its URL-encoded package name, or
 * opens its market page when no launch intent exists.
 */
package com.alvevel.spelling.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.cydevex.callback.RefreshCallback;
import cn.cydevex.media.AndroidUtils;

import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AppLaunchHandler implements RefreshCallback {
    @Override
    public void onRefresh() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/util/open", new Router.RouteHandler() {
            @Override
            public boolean handle(Activity activity, ParamMap params) {
                // Stays null if decoding throws, and the empty check below then reports the route
                // as unhandled.
                String packageName = null;
                try {
                    packageName = URLDecoder.decode(params.getString("cmp", ""), "utf-8");
                } catch (UnsupportedEncodingException e) {
                }

                // Returning false marks the route as not handled; every path past this check
                // returns true, even when startActivity throws.
                if (TextUtils.isEmpty(packageName)) {
                    return false;
                }

                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

                if (intent != null) {
                    // NEW_TASK starts the other app in its own task instead of on top of this
                    // activity's stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                } else {
                    // The app is not installed
                    AndroidUtils.openMarket(activity, packageName);
                }

                return true;
            }
        });
    }
}
