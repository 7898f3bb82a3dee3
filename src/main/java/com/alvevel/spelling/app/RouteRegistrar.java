/*
 * Registers the app's navigation routes with the shared Router each time onRefresh is called. Each
 * route ties a path to an activity class and a handler that starts that activity from the calling
 * Activity, reading its arguments from the route's ParamMap, and returns true.
 */
package com.alvevel.spelling.app;

import android.app.Activity;

import cn.cydevex.callback.RefreshCallback;

import com.alvevel.spelling.setting.view.LogOffActivity;
import com.alvevel.spelling.setting.view.SettingsActivity;
import com.alvevel.spelling.ui.picture.SelectLocalPicturesActivity;
import com.alvevel.spelling.util.video.VideoPlayerActivity;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

public class RouteRegistrar implements RefreshCallback {
    @Override
    public void onRefresh() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/app/setting", new Router.RouteHandler(SettingsActivity.class) {
            @Override
            public boolean handle(Activity oringnalContext, ParamMap extra) {
                // Only the "code" string is forwarded to the settings screen.
                SettingsActivity.launch(oringnalContext, extra.getString("code"));
                return true;
            }
        });
        Router.getInstance().addRoute("/app/util/select_picture", new Router.RouteHandler(SelectLocalPicturesActivity.class) {
            @Override
            public boolean handle(Activity oringnalContext, ParamMap extra) {
                // Forwards the raw "option" entry and the "request_code" int; all other params are
                // dropped.
                SelectLocalPicturesActivity.startActivity(oringnalContext,
                        extra.get("option"),extra.getInt("request_code"));
                return true;
            }
        });
        Router.getInstance().addRoute("/app/play/video", new Router.RouteHandler(VideoPlayerActivity.class) {
            @Override
            public boolean handle(Activity oringnalContext, ParamMap extra) {
                // The video and log-off routes pass the whole ParamMap, so their activities read
                // the params themselves.
                VideoPlayerActivity.startActivity(oringnalContext, extra);
                return true;
            }
        });
        Router.getInstance().addRoute("/spelling/cancellation/account", new Router.RouteHandler(LogOffActivity.class) {
            @Override
            public boolean handle(Activity oringnalContext, ParamMap extra) {
                LogOffActivity.startActivity(oringnalContext, extra);
                return true;
            }
        });
    }
}
