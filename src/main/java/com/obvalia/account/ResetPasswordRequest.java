/*
 * Resets a forgotten password using phone, area and verification code, then signs the user in with
 * the result. The new password is encrypted once in the constructor and sent in that form. On
 * success it is stored as the account password, together with the server's mid and token, before
 * the callback runs.
 */
package com.obvalia.account;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.network.HttpTask;
import com.obvalia.utils.CryptoUtils;

public class ResetPasswordRequest implements HttpTask.TaskCallback {
    HttpTask request;

    String phone;
    String password;
    String code;
    String area;
    ResetPasswordCallback callback;

    public ResetPasswordRequest(String area, String phone, String code, String password, ResetPasswordCallback callback) {
        this.phone = phone;
        this.area = area;
        this.code = code;
        this.callback = callback;

        // Encrypting here keeps one stored-form value for both the request body and saveUser.
        this.password = CryptoUtils.encryptPassword(password);
    }

    public void send() {
        JSONObject jparam = new JSONObject();
        try {
            jparam.put("phone", this.phone);
            jparam.put("area", this.area);
            jparam.put("code", this.code);
            jparam.put("pw", this.password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.request = UserAccount.getEnvironment().post(Endpoint.kFindPassword.getPath(), jparam, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject jdata = task.response.data;
            if (isValid(jdata)) {
                saveUser(jdata);
                refreshAccount();
                // remember the last login type
                UserAccount.getInstance().saveLastLoginType(1);
                if (callback != null) {
                    callback.onResult(true, null);
                }
            } else {
                if (callback != null) {
                    // A response without a positive mid is reported as a failure with a fixed
                    // message, even though the request itself succeeded.
                    callback.onResult(false, "解析数据失败");
                }
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.response.errorMessage());
            }
        }
        // Cleared so that the callback is notified at most once.
        callback = null;
    }

    private boolean isValid(JSONObject jdata) {
        return jdata.optLong("mid") > 0;
    }

    private void saveUser(JSONObject jdata) {
        long mid = jdata.optLong("mid");
        String token = jdata.optString("token");

        UserAccount inst = UserAccount.getInstance();
        // The locally encrypted password is stored, not a value from the response.
        inst.updateAccount(false, mid, password, token);
        inst.updateFromJson(jdata);
    }

    private void refreshAccount() {
        UserAccount.getInstance().saveAccount();
    }

    public interface ResetPasswordCallback {
        void onResult(boolean success, String msg);
    }
}
