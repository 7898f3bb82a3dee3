/*
 * Attaches the phone number verified by the one-key login SDK to the current account. bindPhone
 * posts appId and the SDK access token to a fixed bind path. onTaskFinished reads "phone" from the
 * response's "ent" object, stores it on the account, saves the account and calls onLoginSuccess. A
 * failed response, a missing "ent" or an empty phone each go to onLoginError instead. The listener
 * is called without a null check, so it must be non-null.
 */
package com.obvalia.account.onekey;

import android.text.TextUtils;

import com.obvalia.account.UserAccount;
import com.obvalia.network.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashPhoneBind implements HttpTask.TaskCallback {

    private String appId;
    private String accessToken;
    private HttpTask request;
    private OneKeyLogin.LoginListener listener;


    public FlashPhoneBind(String appId, String accessToken, OneKeyLogin.LoginListener listener) {
        this.appId = appId;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    public void bindPhone() {
        JSONObject postArgs = new JSONObject();
        try {
            postArgs.put("appId", appId);
            postArgs.put("accessToken", accessToken);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        request = UserAccount.getEnvironment().post("/base/account/thirdparty/flash/phone/bindv2",
                postArgs, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            // A null data object is treated the same as a missing "ent".
            JSONObject entObject = task.response.data == null ? null : task.response.data.optJSONObject("ent");
            if (entObject == null) {
                listener.onLoginError("ent == null");
            } else {
                String phone = entObject.optString("phone");
                // optString gives an empty string for a missing key, so a missing phone takes the
                // error branch.
                if (!TextUtils.isEmpty(phone)) {
                    UserAccount.getInstance().setPhone(phone);
                    UserAccount.getInstance().saveAccount();
                    listener.onLoginSuccess(phone);
                } else {
                    listener.onLoginError(" phone is empty ");
                }

            }
        } else {
            listener.onLoginError(task.response.errorMessage());
        }
    }
}
