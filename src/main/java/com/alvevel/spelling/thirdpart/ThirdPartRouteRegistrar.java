package com.alvevel.spelling.thirdpart;

import cn.cydevex.callback.RefreshCallback;

/**
 * The "weixin" module: puts the WeChat bind handler in place as the web bridge's handler, so a
 * page's WeChat-bind call reaches WechatLoginManager.
 */
public class ThirdPartRouteRegistrar implements RefreshCallback {

    @Override
    public void onRefresh() {
        WechatLoginManager.getInstance();
    }
}
