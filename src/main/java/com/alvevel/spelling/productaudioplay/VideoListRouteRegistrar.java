/*
 * Registers a router handler for album video list paths each time a refresh callback fires. The
 * handler accepts a route only when the album id taken from the path is non-zero.
 */
package com.alvevel.spelling.productaudioplay;

import android.app.Activity;

import cn.cydevex.callback.RefreshCallback;

import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

public class VideoListRouteRegistrar implements RefreshCallback {


    @Override
    public void onRefresh() {
        registerVideoListRoute();
    }

    private void registerVideoListRoute() {
        // The ":album_id" segment of the path is exposed to the handler as a named parameter.
        Router.getInstance().addRoute("/video/list/:album_id", new Router.RouteHandler() {
            @Override
            public boolean handle(Activity activity, ParamMap routeParam) {
                long albumId = routeParam.getLong("album_id");    // 获取URL中的参数
                // An album id of 0 makes the handler return false, so the route counts as not
                // handled.
                if (albumId == 0) {
                    return false;
                }
                routeParam.getString("title");    // 获取用户传入的参数
                return true;
            }
        });

    }
}
