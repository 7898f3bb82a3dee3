package com.alvevel.spelling.thirdpart;

import cn.cydevex.callback.RefreshCallback;

/**
 * The "weixin" module: on each refresh the WeChat bind handler is handed to the web bridge, so a
 * page's WeChat-bind call finds it.
 */
public class ThirdPartRouteRegistrar implements RefreshCallback {
    @Override
    public void onRefresh() {
        WechatLoginManager.getInstance();
    }
}
