/*
 * Changes the signed-in user's password. send posts the session token, the new password encrypted
 * with CryptoUtils and the stored current password. On success, the password string returned by
 * the server replaces the stored one, and the account is saved before the callback runs.
 */
package com.obvalia.account;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.network.HttpTask;
import com.obvalia.utils.CryptoUtils;

public class ModifyPasswordRequest implements HttpTask.TaskCallback {

    private HttpTask request;

    private String newPassword;

    private ModifyPasswordCallback callback;

    public ModifyPasswordRequest(String password, ModifyPasswordCallback callback) {
        this.newPassword = password;
        this.callback = callback;
    }

    public void send() {
        JSONObject jparam = new JSONObject();
        try {
            // The value sent as token is whatever getName() returns.
            jparam.put("token", UserAccount.getInstance().getName());
            jparam.put("pw", CryptoUtils.encryptPassword(this.newPassword));
            // The stored password is already in stored form, so it is sent without encryption.
            jparam.put("old_pw", UserAccount.getInstance().getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.request = UserAccount.getEnvironment().post(Endpoint.kModifyPassword.getPath(), jparam, this);
    }

    public void cancel() {
        // request is assigned in send, so cancel must follow send.
        this.request.cancel();
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject jdata = task.response.data;
            savePassword(jdata);
            refreshAccount();
            if (callback != null) {
                callback.onResult(true, null);
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.response.errorMessage());
            }
        }
        // Cleared after the first result, so the callback is notified at most once.
        callback = null;
    }

    private void savePassword(JSONObject jdata) {
        // If the response has no "pw", null is stored as the password.
        String password_token = jdata.optString("pw", null);
        UserAccount.getInstance().setPassword(password_token);
    }

    private void refreshAccount() {
        UserAccount.getInstance().saveAccount();
    }

    public interface ModifyPasswordCallback {
        void onResult(boolean success, String msg);

    }
}
