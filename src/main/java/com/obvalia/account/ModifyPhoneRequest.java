/*
 * Changes the signed-in user's phone number. send posts the token, phone, area, verification code
 * and the stored-form password. On success, the phone from the response, and the sent password
 * when non-empty, are written to UserAccount and saved before the callback is notified.
 * DefaultAccountService cancels a previous instance before creating a new one.
 */
package com.obvalia.account;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.network.HttpTask;

public class ModifyPhoneRequest implements HttpTask.TaskCallback {

    private HttpTask request;

    private String phone;
    private String code;
    private String area;
    private String password;

    private ModifyPhoneCallback callback;

    /**
     * password must already be in stored form. DefaultAccountService.changePhone either encrypts it or
     * supplies the stored value.
     */
    public ModifyPhoneRequest(String area, String phone, String password, String code, ModifyPhoneCallback callback) {
        this.phone = phone;
        this.code = code;
        this.area = area;
        this.password = password;
        this.callback = callback;
    }

    public void send() {
        JSONObject jparam = new JSONObject();
        try {
            jparam.put("token", UserAccount.getInstance().getName());
            jparam.put("phone", this.phone);
            jparam.put("area", this.area);
            jparam.put("code", this.code);
            // Sent as given; no encryption happens in this class.
            jparam.put("pw", this.password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.request = UserAccount.getEnvironment().post(Endpoint.kModifyPhone.getPath(), jparam, this);
    }

    public void cancel() {
        // request is assigned in send, so cancel must follow send.
        this.request.cancel();
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject jdata = task.response.data;
            // savePhone runs before refreshAccount so that the saved account already holds the new
            // phone and password.
            savePhone(jdata);
            refreshAccount();
            if (callback != null) {
                callback.onResult(true, null);
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.response.errorMessage());
            }
        }
        callback = null;
    }

    private void savePhone(JSONObject jdata) {
        // The phone comes from the response, not from the value sent; a missing "phone" stores
        // null.
        String phone = jdata.optString("phone", null);
        // An empty password leaves the stored password untouched.
        if (!TextUtils.isEmpty(password)) {
            UserAccount.getInstance().setPassword(this.password);
        }
        UserAccount.getInstance().setPhone(phone);
    }

    private void refreshAccount() {
        UserAccount.getInstance().saveAccount();
    }

    public interface ModifyPhoneCallback {
        void onResult(boolean success, String msg);

    }

}
