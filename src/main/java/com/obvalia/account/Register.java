/*
 * Registers a phone account from a RegisterInfo. register builds the post body, encrypts the
 * password and posts it to the register endpoint. onTaskFinished requires a positive mid in the
 * response before storing anything. It then stores mid, pw and token, merges the body, saves the
 * account, records login type 1 and reports once through onResult2.
 */
package com.obvalia.account;

import com.obvalia.network.HttpTask;
import com.obvalia.utils.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Register implements HttpTask.TaskCallback {
    public interface RegisterCallback {
        void onResult2(boolean success, String errorMsg);
    }

    RegisterInfo info;
    RegisterCallback callback;
    HttpTask request;

    public Register(RegisterInfo info, RegisterCallback callback) {
        this.info = info;
        this.callback = callback;
    }

    public void register() {
        JSONObject postArgs = new JSONObject();
        try {
            long itsMid = UserAccount.getInstance().getUserId();
            if (itsMid > 0) {
                // A positive current user id is sent as mid; an id of 0 or below is left out.
                postArgs.put("mid", itsMid);
            }
            postArgs.put("phone", info.phone);
            postArgs.put("area", info.area);
            postArgs.put("code", info.code);
            postArgs.put("pw", CryptoUtils.encryptPassword(info.password));
            postArgs.put("name", info.nickname);
            postArgs.put("version", info.version);
            // Gender is sent only when positive. Birthday is sent only when it differs from -1,
            // the RegisterInfo default, so unset values are left out of the request.
            if (info.gender > 0) {
                postArgs.put("gender", info.gender);
            }
            if (info.birthday != -1) {
                postArgs.put("birthday", info.birthday);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        request = UserAccount.getEnvironment().post(Endpoint.kRegister.getPath(), postArgs, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject body = task.response.data;
            if (hasValidMid(body)) {
                saveSession(body);
                UserAccount.getInstance().updateFromJson(body);
                clearUserState();

                //设置登陆方式
                UserAccount.getInstance().saveLastLoginType(1);
                if (callback != null) {
                    callback.onResult2(true, null);
                }
            } else {
                if (callback != null) {
                    // A success response without a positive mid is reported as the parse-failure
                    // message.
                    callback.onResult2(false, "解析数据失败");
                }
            }
        } else {
            if (callback != null) {
                callback.onResult2(false, task.response.errorMessage());
            }
        }

        // Cleared so that at most one result is delivered.
        callback = null;
    }

    private boolean hasValidMid(JSONObject body) {
        return body.optLong("mid") > 0;
    }

    private void saveSession(JSONObject body) {
        long mid = body.optLong("mid");
        // The stored password is the response's "pw" field, not the locally encrypted one.
        String pw = body.optString("pw");
        String token = body.optString("token");
        UserAccount.getInstance().updateAccount(false, mid, pw, token);
    }

    private void clearUserState() {
        UserAccount.getInstance().saveAccount();
    }
}
