/*
 * Each call to onRefresh registers a router entry for "/user/modify/username". The entry opens
 * ModifyNickNameActivity with the integer "request_code" read from the route's parameters.
 */
package com.alvevel.spelling.user;

import android.app.Activity;

import cn.cydevex.callback.RefreshCallback;
import com.alvevel.spelling.account.account.ModifyNickNameActivity;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

public class ModifyNickNameRoute implements RefreshCallback {
    @Override
    public void onRefresh() {
        registerModifyNameRoute();
    }

    /**
     * 修改用户昵称的路由
     */
    private void registerModifyNameRoute() {
        Router.getInstance().addRoute("/user/modify/username", new Router.RouteHandler(ModifyNickNameActivity.class) {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                ModifyNickNameActivity.start(activity, paramMap.getInt("request_code"));
                // Returning true reports the route as handled once the activity has been started.
                return true;
            }
        });
    }
}
