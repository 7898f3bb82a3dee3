/*
 * Registers the app's WeChat app id with the WeChat SDK whenever any broadcast reaches this
 * receiver; the intent's contents are not checked.
 */
package com.alvevel.spelling.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeiXinPayAppRegister extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
	     // 将该app注册到微信
	     api.registerApp(ThirdPartChecker.getAppId());
	}

}
