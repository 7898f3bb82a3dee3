/*
 * Starts deposit payments and checks their outcome with the server. Both request methods post the
 * same order body to /order/requiredepositorder and save the returned order id, which the next
 * request sends back inside paycontext. They then branch on payMethod: a QR image shown through
 * showPayQr and QrPayDlg, an Alipay PayTask whose result goes to the caller's Handler, or a WeChat
 * PayReq sent through IWXAPI. queryDepositOrder polls /order/checkdepositorder and retries once
 * while the order is unsettled. A progress HUD is shown before each post and hidden first thing in
 * its callback.
 */
package com.alvevel.spelling.util.pay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alipay.sdk.app.PayTask;
import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.api.ServerApi;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.toast.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManager {

    /**
     * succed true means the order was created and launched, not that the payment finished; order
     * is null when the server call failed.
     */
    public interface PayResultCallback {
        void onPayResult(PayOrderInfo order, boolean succed, String message);
    }

    /**
     * onDepositStatus receives s_code 1 and a second -1; onQueryResult receives a second 0 and
     * request failures.
     */
    public interface PayQueryCallback {
        void onQueryResult(String prompt, boolean isInProgress);
        void onDepositStatus(boolean isSuccess, String orderMsg, boolean showRequiredLoading);
    }
    /**
     * payMethod 8 shows the order as an Alipay-titled QR code; any other value runs PayTask, and
     * its raw result string reaches handler as a message with what 1.
     */
    public static void requestDepositPay(final Activity act, final int payMethod, final String payContext,
                                         final int paySrc, final int amount, int payType, final Handler handler, final PayResultCallback callback) {
        AndroidUtils.hideSoftKeyboard(act);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pay_method", payMethod);
            jsonObject.put("amount", amount);
            // The paySrc argument goes under key paytype, key paysrc is always 12, and channel
            // carries payType.
            jsonObject.put("paytype", paySrc);
            jsonObject.put("paysrc", 12);
            jsonObject.put("channel", payType);

            // payContext must be a JSON object string; it gets the last saved order id (0 if none
            // was saved). If parsing throws, paycontext is left out, but the keys above are
            // already set and the request is still sent.
            JSONObject temp = new JSONObject(payContext);
            temp.put("orderid", PayOrderInfo.getLastOrderId());
            jsonObject.put("paycontext", temp.toString());
        } catch (JSONException e) {
        }
        XCProgressHUD.show(act, true);
        ServerApi.postWithTag(act, "/order/requiredepositorder", jsonObject, new HttpTask.TaskCallback() {

            @Override
            public void onTaskFinished(HttpTask task) {
                XCProgressHUD.hide(act);
                if (task.response.success) {
                    final PayOrderInfo orderInfo = new PayOrderInfo();
                    orderInfo.parseFromJson(task.response.data);
                    // Saved before launching so the next requestDepositPay or requestDepositPayWx
                    // call sends it as paycontext.orderid.
                    PayOrderInfo.saveLastOrderId(orderInfo.getOrderId());
                    if (payMethod == 8) {
                        showPayQr(act, orderInfo, callback, false);
                    } else {
                        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own
                        // thread; true asks the SDK to show its loading view.
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                if (null != orderInfo) {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(act);
                                    // 调用支付接口，获取支付结果
                                    String result = alipay.pay(orderInfo.getParaStr(), true);

                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                            }
                        });
                        thread.start();
                    }
                    // Fires as soon as the order is launched, without waiting for the Alipay
                    // thread; on the QR path showPayQr may also report false if the image cannot
                    // be loaded.
                    if (null != callback) {
                        callback.onPayResult(orderInfo, true, "");
                    }
                } else {
                    ToastUtils.showShort(task.response.errorMessage());
                    if (null != callback) {
                        callback.onPayResult(null, false, task.response.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * Loads paraStr as an image URL and shows it in a QrPayDlg titled by isWeixin; only a failed
     * or empty load touches the callback, with succed false.
     */
    public static void showPayQr(final Activity act, final PayOrderInfo orderInfo, final PayResultCallback callback, final boolean isWeixin) {
        AppServices.getImageService().loadImage(orderInfo.getParaStr(), new ImageService.LoadCallback() {
            @Override
            public void onLoadComplete(boolean successful, Bitmap bitmap, String url) {
                if (successful && bitmap != null) {
                    if (isWeixin) {
                        QrPayDlg.showWeixinQr(act, bitmap);
                    } else {
                        QrPayDlg.showAliQr(act, bitmap);
                    }
                } else {
                    if (null != callback) {
                        callback.onPayResult(orderInfo, false, "获取支付订单失败");
                    }

                }
            }
        });
    }

    /**
     * Same order request as requestDepositPay, but payMethod 5 shows a WeChat-titled QR and any
     * other value parses paraStr as WeChat app-pay parameters.
     */
    public static void requestDepositPayWx(final Activity act, final int payMethod, final String payContext, final int paySrc, final int amount, int payType, final IWXAPI wxApi, final PayResultCallback callback) {
        AndroidUtils.hideSoftKeyboard(act);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pay_method", payMethod);
            jsonObject.put("amount", amount);
            jsonObject.put("paytype", paySrc);
            jsonObject.put("paysrc", 12);
            jsonObject.put("channel", payType);

            JSONObject temp = new JSONObject(payContext);
            temp.put("orderid", PayOrderInfo.getLastOrderId());
            jsonObject.put("paycontext", temp.toString());
        } catch (JSONException e) {
        }
        XCProgressHUD.show(act, true);
        ServerApi.postWithTag(act, "/order/requiredepositorder", jsonObject, new HttpTask.TaskCallback() {

            @Override
            public void onTaskFinished(HttpTask task) {
                XCProgressHUD.hide(act);
                if (task.response.success) {
                    final PayOrderInfo orderInfo = new PayOrderInfo();
                    orderInfo.parseFromJson(task.response.data);
                    PayOrderInfo.saveLastOrderId(orderInfo.getOrderId());

                    if (payMethod == 5) {
                        showPayQr(act, orderInfo, callback, true);
                        // True is reported at once, and showPayQr can add a false report if the
                        // image load fails.
                        if (null != callback) {
                            callback.onPayResult(orderInfo, true, "");
                        }
                    } else {
                        WxPayParams wxParams = new WxPayParams().parseJson(orderInfo.getParaStr());
                        // A false return shows the not-installed prompt and reports failure with
                        // an empty message; true means only that the request was handed to WeChat.
                        if (!wxApi.sendReq(wxParams.getPayReq())) {
                            ToastUtils.showShort(act.getString(R.string.my_wallet_no_we_chat_installed_prompt));
                            if (null != callback) {
                                callback.onPayResult(orderInfo, false, "");
                            }
                        } else {
                            if (null != callback) {
                                callback.onPayResult(orderInfo, true, "");
                            }
                        }
                    }
                } else {
                    ToastUtils.showShort(task.response.errorMessage());
                    if (null != callback) {
                        callback.onPayResult(null, false, task.response.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * Callers pass trytime 1; s_code 0 or -1 on that try waits two seconds and queries once more
     * with trytime 2, so at most two requests are made. Other s_code values give no callback.
     */
    public static void queryDepositOrder(final Activity act, final int trytime, final long orderId, final int payMethod, final PayQueryCallback payQueryCallback) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_id", orderId);
            jsonObject.put("pay_method", payMethod);
        } catch (JSONException e) {

        }
        XCProgressHUD.show(act, true);
        ServerApi.postWithTag(act, "/order/checkdepositorder", jsonObject, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                XCProgressHUD.hide(act);
                if (task.response.success) {
                    // optInt yields 0 when s_code is missing, which takes the retry-or-pending
                    // branch.
                    int scode = task.response.data.optInt("s_code");
                    String message = task.response.data.optString("message");
                    if (payQueryCallback != null) {
                        if (scode == 1) {
                            payQueryCallback.onDepositStatus(true, message, false);
                        } else if (scode == -1) {
                            // Thread.sleep blocks the thread running this callback for 2000 ms; an
                            // interrupt skips the second query and no callback fires.
                            if (1 == trytime) {
                                try {
                                    Thread.sleep(2000);
                                    queryDepositOrder(act, 2, orderId, payMethod, payQueryCallback);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                // Only reached when trytime is not 1, so showRequiredLoading is
                                // false here; the same holds for isInProgress in the s_code 0
                                // branch below.
                                payQueryCallback.onDepositStatus(false, message, 1 == trytime);
                            }
                        } else if (scode == 0) {
                            if (1 == trytime) {
                                try {
                                    Thread.sleep(2000);
                                    queryDepositOrder(act, 2, orderId, payMethod, payQueryCallback);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                payQueryCallback.onQueryResult(message, 1 == trytime);
                            }
                        }
                    }
                } else {
                    if (null != payQueryCallback) {
                        // Request errors are not retried; they go to onQueryResult with
                        // isInProgress false.
                        payQueryCallback.onQueryResult(task.response.errorMessage(), false);
                    }
                }
            }
        });
    }
}
