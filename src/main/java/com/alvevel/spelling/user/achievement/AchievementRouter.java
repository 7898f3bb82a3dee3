/*
 * Registers three deep-link routes with the shared Router each time its refresh callback fires: a
 * bought-list page keyed by commodity id, a poster maker fed share data from the route params, and
 * the sea world screen. Each handler starts its activity and returns true to report the route as
 * handled.
 */
package com.alvevel.spelling.user.achievement;

import android.app.Activity;

import com.alvevel.spelling.seaworld.ui.SeaWorldActivity;
import com.alvevel.spelling.user.achievement.poster.MakePosterActivity;
import com.alvevel.spelling.user.achievement.ui.CommodityBuyListActivity;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

import cn.cydevex.callback.RefreshCallback;

public class AchievementRouter implements RefreshCallback{

    /**
     * Each refresh registers all three routes again.
     */
    @Override
    public void onRefresh() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/commodity/bought/list/:commodity_id", new Router.RouteHandler(CommodityBuyListActivity.class) {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                // The id is read under the same name as the :commodity_id segment of the route
                // pattern.
                final long cmdId = paramMap.getLong("commodity_id");
                CommodityBuyListActivity.launcher.start(activity, cmdId);
                return true;
            }
        });

        Router.getInstance().addRoute("/commodity/poster/make", new Router.RouteHandler(MakePosterActivity.class) {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                // The extra_share value is cast without a check, so callers must put a
                // PosterShareData under that key.
                MakePosterActivity.launch(activity, (MakePosterActivity.PosterShareData)paramMap.get("extra_share"));
                return true;
            }
        });

        Router.getInstance().addRoute("/commodity/sea/world", new Router.RouteHandler(SeaWorldActivity.class) {
            @Override
            public boolean handle(Activity context, ParamMap paramMap) {
                SeaWorldActivity.start(context);
                return true;
            }
        });
    }
}
