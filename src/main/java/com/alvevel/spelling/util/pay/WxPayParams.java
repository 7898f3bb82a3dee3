/*
 * Turns the WeChat payment parameter JSON from an order's para_str into a PayReq for
 * IWXAPI.sendReq, keeping each value in a field as well.
 */
package com.alvevel.spelling.util.pay;

import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPayParams {

    private String appId;
    private String partnerId;
    private String prepayId;
    private String packageValue;
    private String nonceStr;
    private String timeStamp;
    private String sign;

    private PayReq payReq;

    /**
     * Missing keys become empty strings; if paraStr is not valid JSON the exception is swallowed
     * and payReq keeps its earlier value.
     */
    public WxPayParams parseJson(String paraStr) {
        try {
            JSONObject jsonObject = new JSONObject(paraStr);
            appId = jsonObject.optString("appid");
            partnerId = jsonObject.optString("partnerid");
            prepayId = jsonObject.optString("prepayid");
            packageValue = jsonObject.optString("packagvalue");
            nonceStr = jsonObject.optString("noncestr");
            timeStamp = jsonObject.optString("timestamp");
            sign = jsonObject.optString("sign");

            payReq = new PayReq();
            payReq.appId = appId;
            payReq.partnerId = partnerId;
            payReq.prepayId = prepayId;
            payReq.packageValue = packageValue;
            payReq.nonceStr = nonceStr;
            payReq.timeStamp = timeStamp;
            payReq.sign = sign;
        } catch (JSONException e) {

        }
        return this;
    }

    /**
     * Null on a new instance until parseJson has succeeded once.
     */
    public PayReq getPayReq() {
        return payReq;
    }
}
