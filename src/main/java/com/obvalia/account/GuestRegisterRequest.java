/*
 * Creates a guest account on the server and stores the returned credentials locally. send posts an
 * empty body to the guest-register endpoint. onTaskFinished saves the account when no user id is
 * set yet and then notifies the callback.
 */
package com.obvalia.account;

import org.json.JSONObject;

import com.obvalia.network.HttpTask;

public class GuestRegisterRequest implements HttpTask.TaskCallback {
    GuestRegisterCallback callback;

    public GuestRegisterRequest(GuestRegisterCallback callback) {
        this.callback = callback;
    }

    public void send() {
        JSONObject jparam = new JSONObject();
        // The task is not kept, so this request cannot be cancelled.
        UserAccount.getEnvironment().post(Endpoint.kGuestRegister.getPath(), jparam, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            // Credentials are saved only while getUserId() is still 0, so an account set up
            // in the meantime is kept. The callback reports success either way.
            if (0 == UserAccount.getInstance().getUserId()) {
                // The account is updated in memory before refreshAccount persists it.
                saveGuest(task.response.data);
                refreshAccount();
            }
            if (callback != null) {
                callback.onResult(true, null);
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.response.errorMessage());
            }
        }
        // Cleared so that any later call reports nothing.
        callback = null;
    }

    private void saveGuest(JSONObject jdata) {
        long mid = jdata.optLong("mid");
        String password = jdata.optString("pw");
        String token = jdata.optString("token");

        // The first argument is true here, while the login and reset paths pass false.
        UserAccount.getInstance().updateAccount(true, mid, password, token);
    }

    private void refreshAccount() {
        UserAccount.getInstance().saveAccount();
    }

    public interface GuestRegisterCallback {
        void onResult(boolean success, String msg);
    }

}
