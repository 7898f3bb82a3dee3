/*
 * Logs in with a server-issued nonce in two chained requests. requestNonce posts the mid; when
 * that succeeds, its handler calls authenticate with the returned nonce. authenticate then posts
 * the mid, a derived key, the nonce and the login identity to the auth endpoint. The request field
 * always holds whichever step is in flight, so cancel stops the current step. Each handler clears
 * that field before doing anything else. finish delivers a single result and then drops the
 * callback.
 */
package com.obvalia.account;

import com.obvalia.network.HttpTask;
import com.obvalia.utils.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NonceLogin {
    public interface LoginCallback {
        void onResult(boolean success, String errorMsg);
    }

    private long mid;
    private String appKey;
    private String loginIdent;
    private LoginCallback callback;
    private HttpTask request;

    public NonceLogin(long mid, String appKey, String loginIdent, LoginCallback callback) {
        this.mid = mid;
        this.appKey = appKey;
        this.loginIdent = loginIdent;
        this.callback = callback;
    }

    public void requestNonce() {
        JSONObject postArgs = new JSONObject();
        try {
            postArgs.put("mid", mid);
        } catch (JSONException ignored) {
        }

        request = UserAccount.getEnvironment().post(Endpoint.kNonce.getPath(),
                postArgs, (task) -> {
            request = null;
            if (task.response.success) {
                // A missing nonce is not checked here; authenticate runs with whatever optString
                // returns.
                String nonce = task.response.data.optString("nonce");
                authenticate(nonce);
            } else {
                finish(false, task.response.errorMessage());
            }
        });
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void authenticate(String nonce) {
        // The key is the MD5 of appKey, nonce and mid concatenated in that order. For example,
        // appKey "k", nonce "n" and mid 42 give the MD5 of "kn42".
        String key = CryptoUtils.md5(appKey + nonce + mid);

        JSONObject postArgs = new JSONObject();
        try {
            postArgs.put("mid", mid);
            postArgs.put("key", key);
            postArgs.put("nonce", nonce);
            postArgs.put("loginident", loginIdent);
        } catch (JSONException ignored) {
        }
        request = UserAccount.getEnvironment().post(Endpoint.kAuth.getPath(), postArgs,
                (task) -> {
            request = null;
            // The response is applied only if the account's current user id still equals mid. If
            // it differs, nothing is saved and the failure carries a null message.
            if (UserAccount.getInstance().getUserId() == mid) {
                if (task.response.success) {
                    JSONObject body = task.response.data;
                    saveSession(body);
                    // Persists the account after the token and body fields have been set.
                    clearUserState();
                    finish(true, null);
                } else {
                    // An invalid-token error logs the account out before the failure is reported.
                    if (task.response.isTokenInvalid()) {
                        UserAccount.getInstance().logoutInternal(true, task.response.errorMessage());
                    }
                    finish(false, task.response.errorMessage());
                }
            } else {
                finish(false, null);
            }
        });
    }

    private void finish(boolean success, String errorMsg) {
        if (callback != null) {
            callback.onResult(success, errorMsg);
        }
        // Nulled so that any later call reports nothing.
        callback = null;
    }

    private void saveSession(JSONObject body) {
        String token = body.optString("token");
        UserAccount account = UserAccount.getInstance();
        account.setToken(token);
        account.updateFromJson(body);
    }

    private void clearUserState() {
        UserAccount.getInstance().saveAccount();
    }
}
