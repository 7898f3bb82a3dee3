/*
 * Logs in through a third-party open platform using its id, key and access token. send posts these
 * together with the current user id and returns this for chaining. onTaskFinished checks the
 * response, stores the account, records the last login type and reports through
 * PhoneLogin.Callback2. Callbacks that implement PhoneLogin.ExtendedCallback also receive the
 * bind-phone flags; plain callbacks get only success, code and message.
 */
package com.obvalia.account;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.network.HttpTask;

public class OpenLoginRequest implements HttpTask.TaskCallback {
    HttpTask request;
    PhoneLogin.Callback2 callback;

    int openType;
    String openKey;
    String openId;
    String accessToken;

    public OpenLoginRequest(int openType, String openKey, String openId, String accessToken, PhoneLogin.Callback2 callback) {
        this.openType = openType;
        this.openKey = openKey;
        this.openId = openId;
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public OpenLoginRequest send() {
        JSONObject jparam = new JSONObject();
        try {
            // Sends the current getUserId() value as mid.
            jparam.put("mid", UserAccount.getInstance().getUserId());
            jparam.put("opentype", openType);
            jparam.put("openid", openId);
            jparam.put("openkey", openKey);
            jparam.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.request = UserAccount.getEnvironment().post(Endpoint.kOpenLogin.getPath(), jparam, this);
        return this;
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            // These defaults apply when data is missing; the failure paths pass false and 0
            // whatever was read.
            boolean isneedbindphone = false;
            int forcebindphone = 0;
            JSONObject jdata = task.response.data;
            if (null != jdata) {
                isneedbindphone = jdata.optBoolean("isneedbindphone");
                forcebindphone = jdata.optInt("forcebindphone");
            }
            // Data counts as valid when it is present and its mid is above 0; a mid of 0, or no
            // mid at all, is treated as a parse failure.
            if (isValid(jdata)) {
                saveUser(jdata);
                refreshAccount();
                // remember the last login type for the open platform used
                if (openType == 1) {
                    UserAccount.getInstance().saveLastLoginType(2);
                } else if (openType == 2){
                    UserAccount.getInstance().saveLastLoginType(3);
                }
                if (callback != null) {
                    if (callback instanceof PhoneLogin.ExtendedCallback) {
                        ((PhoneLogin.ExtendedCallback) callback).onResult(true,0,null,isneedbindphone,forcebindphone);
                    }else {
                        callback.onResult(true,0,null);
                    }
                }
            } else {
                // A parse failure is reported with error code 0 and a fixed message; the server's
                // error code is passed on only when the request itself failed.
                if (callback != null) {
                    if (callback instanceof PhoneLogin.ExtendedCallback) {
                        ((PhoneLogin.ExtendedCallback) callback).onResult(false,0,"解析数据失败",false, 0);
                    } else {
                        callback.onResult(false,0, "解析数据失败");
                    }
                }
            }
        } else {
            if (callback != null) {
                if (callback instanceof  PhoneLogin.ExtendedCallback) {
                    ((PhoneLogin.ExtendedCallback) callback).onResult(false,task.response.errorCode, task.response.errorMessage(), false, 0);
                } else {
                    callback.onResult(false,task.response.errorCode, task.response.errorMessage());
                }
            }
        }
    }

    private boolean isValid(JSONObject jdata) {
        return jdata != null && jdata.optLong("mid") > 0;
    }

    private void saveUser(JSONObject jdata) {
        long mid = jdata.optLong("mid");
        String password = jdata.optString("pw");
        String token = jdata.optString("token");

        UserAccount inst = UserAccount.getInstance();
        // false marks a non-guest account; updateFromJson then applies the remaining fields of the
        // same response.
        inst.updateAccount(false, mid, password, token);
        inst.updateFromJson(jdata);
    }

    private void refreshAccount() {
        UserAccount.getInstance().saveAccount();
    }
}
