/*
 * Runs only while WeChat delivers a pay reply. The intent goes through the shared SDK client, and
 * onResp posts the reply on the default EventBus.
 */
package com.alvevel.spelling.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.obvalia.utils.EnumHolder;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

/**
 * WeChat hands a pay answer to this activity; it posts the answer as kWeiXinPayReturn and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThirdPartChecker.getInstance().handleIntent(getIntent(), this);
		// The activity closes at once; it has no screen of its own.
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		EnumHolder holder = new EnumHolder(WeiXinPayResultType.kWeiXinPayReturn);
		// The raw BaseResp travels inside the holder, so subscribers read the result codes from
		// it.
		holder.setValue(resp);
		EventBus.getDefault().post(holder);
	}
}
