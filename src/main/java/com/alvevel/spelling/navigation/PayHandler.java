/*
 * Carries out payment requests from the web bridge through Alipay or WeChat and reports the
 * outcome to the bridge's pay listener. pay2 starts the request, and PayManager answers with
 * onPayResult, which stores the created order. The payment app's result then arrives as handler
 * message 1 for Alipay, or as an EventBus event for WeChat. Both success paths query the deposit
 * order by payOrder's id, so onPayResult must have stored the order first; the query answers
 * through onDepositStatus or onQueryResult. The constructor registers with EventBus, so unregister
 * has to be called when the handler is done.
 */
package com.alvevel.spelling.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;
import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.alvevel.spelling.util.pay.AlipayResultParser;
import com.alvevel.spelling.util.pay.PayManager;
import com.alvevel.spelling.util.pay.PayOrderInfo;
import com.alvevel.spelling.wxapi.WeiXinPayResultType;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obvalia.utils.EnumHolder;

public class PayHandler implements WebBridge2.PayController, PayManager.PayQueryCallback, PayManager.PayResultCallback {
    private Activity activity;
    private final IWXAPI wxApi;
    private WebBridge2.PayListener callback;

    /**
     * Created with the default Handler constructor, so it runs on the looper of the thread that
     * builds the PayHandler. Message 1 carries the raw Alipay result string.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    AlipayResultParser parser = new AlipayResultParser((String) msg.obj);
                    String resultStatus = parser.getResultStatus();

                    // Status 9000 leads to a server query of the order. 8000 is reported as still
                    // confirming and every other status as failed, each in the locale's language.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PayManager.queryDepositOrder(activity, 1, payOrder.getOrderId(), 1, PayHandler.this);
                    } else {
                        String info = TextUtils.equals(resultStatus, "8000") ? (AndroidUtils.isChineseLocale() ? "支付结果确认中" : "Confirming") : (AndroidUtils.isChineseLocale() ? "支付失败" : "Failed");
                        notifyResult(true, info);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    private PayOrderInfo payOrder;

    public PayHandler(Activity activity) {
        wxApi = WXAPIFactory.createWXAPI(AppController.instance().getApplication(), ThirdPartChecker.getWxAppId());
        this.activity = activity;
        EventBus.getDefault().register(this);
    }

    @Override
    public void setPayListener(WebBridge2.PayListener callback) {
        this.callback = callback;
    }

    /**
     * Type 1 goes to Alipay, with the handler to receive its result, and type 2 goes to WeChat.
     * Any other type is rejected at once with pay set to false.
     */
    @Override
    public void pay2(int type, int checkoutoption, int amount, int count, String productId) {
        if (type == 1) {
            // 支付宝
            PayManager.requestDepositPay(activity, 1, productId, amount, count, checkoutoption, handler, this);
        } else if (type == 2) {
            // 微信
            PayManager.requestDepositPayWx(activity, 2, productId, amount, count, checkoutoption, wxApi, this);
        } else {
            // 其他未知
            notifyResult(false, "不支持的支付类型");
        }
    }

    public void onEventMainThread(EnumHolder evHolder) {
        if (WeiXinPayResultType.kWeiXinPayReturn == evHolder.getType()) {
            BaseResp resp = (BaseResp) evHolder.getValue();
            if (null != resp) {
                String retString = "";
                // Only errCode 0 goes on to the order query; an error code not in the list below
                // leaves the message empty.
                if (resp.errCode == 0) {
                    retString = "";
                    PayManager.queryDepositOrder(activity, 1, payOrder.getOrderId(), 2, this);
                } else {
                    if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                        retString = AndroidUtils.isChineseLocale() ? "认证被否决" : "Authentication failed";
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                        retString = AndroidUtils.isChineseLocale() ? "一般错误" : "General errors";
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
                        retString = AndroidUtils.isChineseLocale() ? "发送失败" : "Unable to send";
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                        retString = AndroidUtils.isChineseLocale() ? "不支持错误" : "Unsupport error";
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        retString = AndroidUtils.isChineseLocale() ? "用户取消" : "User canceled";
                    }
                }

                if (resp.errCode != 0 && callback != null) {
                    notifyResult(true, retString);
                }
            }
        }
    }

    /**
     * A successful request only stores the order and waits for the payment app. A failure is
     * reported with pay set to false, as with an unsupported type.
     */
    @Override
    public void onPayResult(PayOrderInfo payInfo, boolean success, String tip) {
        if (success) {
            payOrder = payInfo;
        } else {
            notifyResult(false, tip);
        }
    }

    /**
     * The branch depends only on finished. A finished deposit goes to onPaySuccess, and anything
     * else is reported with the server's message.
     */
    @Override
    public void onDepositStatus(boolean finished, String message, boolean success) {
        if (finished) {
            onPaySuccess();
        } else {
            notifyResult(true, message);
        }
    }

    @Override
    public void onQueryResult(String info, boolean tryAgainState) {
        XCProgressHUD.hide(activity);
        notifyResult(true, info);
    }

    /**
     * Signals the listener through onCancel rather than onComplete, then hides the progress HUD.
     */
    private void onPaySuccess() {
        if (callback != null) {
            callback.onCancel();
        }

        XCProgressHUD.hide(activity);
    }

    /**
     * The listener is told only when one is set, but the HUD is hidden in every case.
     */
    private void notifyResult(boolean pay, String tip) {
        if (callback != null) {
            callback.onComplete(pay, tip);
        }

        XCProgressHUD.hide(activity);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

}
