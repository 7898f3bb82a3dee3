/*
 * Holds the order id and payment parameter string returned by the deposit order API, and keeps the
 * most recent order id in shared preferences under last_pay_order_id.
 */
package com.alvevel.spelling.util.pay;

import com.alvevel.spelling.app.AppServices;
import com.obvalia.utils.Logger;

import org.json.JSONObject;

public class PayOrderInfo {

    private long    orderId;
    /** 二维码图片链接、支付宝 orderinfo、微信支付参数 */
    private String paraStr;

    /**
     * Missing keys give an empty paraStr and order id 0.
     */
    public PayOrderInfo parseFromJson(JSONObject jsonObject){
        paraStr = jsonObject.optString("para_str");
        orderId = jsonObject.optLong("order_id");
        return this;
    }

    public String getParaStr() {
        return paraStr;
    }

    public long getOrderId() {
        Logger.info("order_id = " + orderId);
        return orderId;
    }

    public static void saveLastOrderId(long orderId) {
        AppServices.getSharedPreferences().edit().putLong("last_pay_order_id", orderId).apply();
    }

    /**
     * Returns 0 when no order id has been saved.
     */
    public static long getLastOrderId() {
        return AppServices.getSharedPreferences().getLong("last_pay_order_id", 0);
    }
}
