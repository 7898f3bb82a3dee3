/*
 * Receives callbacks from the WeChat SDK and sends each response to the app component that handles
 * it. onCreate passes the launching intent to ThirdPartChecker with this activity as the event
 * handler, which leads to onReq or onResp. It then finishes right away, so no screen is shown.
 * onResp routes by response class: share results, login authorisations and subscribe-message
 * results each go to their own handler.
 */
package com.alvevel.spelling.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.alvevel.spelling.thirdpart.WechatLoginManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.obvalia.utils.Logger;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 ThirdPartChecker.getInstance().handleIntent(getIntent(), this);
		 // Closes the activity within onCreate, right after the intent has been handled.
		 finish();	 
	 }
	 
	// 微信发送请求到第三方应用时，会回调此方法
 	@Override
 	public void onReq(BaseReq req) {
 	    Logger.info("微信返回");
 	}
 	
 	// 第三方应用发送到微信的请求处理后的响应结果，会回调此方法
 	@Override
 	public void onResp(BaseResp resp) {
 	    Logger.info("baseResp.errCode: " + resp.errCode);
 	    // 分享结果
 	    if (resp instanceof SendMessageToWX.Resp){
 	        AppServices.getShareManager().onWeixinResponse((SendMessageToWX.Resp) resp);
 	    }
 	    else if (resp instanceof SendAuth.Resp) {
 	    	// The response's transaction string, not an auth code, decides the route. A value
 	    	// starting with "bind" goes to WechatLoginManager; any other value, including null or
 	    	// empty, goes to the third-party manager.
 	    	String code = resp.transaction;
 	    	if (!TextUtils.isEmpty(code) && code.startsWith("bind")) {
 	    		WechatLoginManager m = WechatLoginManager.getInstance();
 	 	        m.onWechatAuthResp((SendAuth.Resp) resp);
 	    	}
 	    	else {
 	    		AppServices.getThirdPartyManager().onAuthResp((SendAuth.Resp) resp);
 	    	}
 	    }
 	    else if (resp instanceof SubscribeMessage.Resp) {
 	    	ThirdPartChecker.getInstance().onSubscribeResp(
 	    			(SubscribeMessage.Resp) resp);
 	    }
 	}
}
