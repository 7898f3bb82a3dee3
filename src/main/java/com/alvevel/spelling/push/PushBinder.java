/*
 * Keeps the server's link between this device's push client id and the logged-in account. The
 * client id arrives through saveClientId and is kept in shared preferences. bindClient posts the
 * id with the account name to "/push/bind" and records success in bound; checkBindState retries
 * only while bound is false, and account changes rebind. Logout waits for unbindClient to finish.
 * pendingRequest holds the one tracked request, and each new request cancels the previous one
 * first.
 */
package com.alvevel.spelling.push;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.account.AccountManager;
import com.obvalia.account.UserAccount;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBinder implements AccountManager.LogoutInterceptor, AccountManager.AccountChangeListener {
    /**
     * Set when a request is posted, and cleared by its callback or by cancelRequest.
     */
    private HttpTask pendingRequest;
    /**
     * True only after the latest bind response reported success; unbindClient resets it to false.
     */
    private boolean bound;

    private PushBinder() {}

    private static PushBinder instance;

    /**
     * Creates the single instance the first time it is asked for.
     */
    public static PushBinder getInstance() {
        if (instance == null) {
            instance = new PushBinder();
        }
        return instance;
    }

    /**
     * Account changes and logouts reach this object only after bind has been called; before that,
     * only saveClientId and checkBindState start a bind.
     */
    public void bind() {
        AppServices.getAccountManager().addAccountChangeListener(this);
        AppServices.getAccountManager().addLogoutInterceptor(this);
    }

    public void saveClientId(String clientId) {
        Logger.info("clientId: " + clientId);
        // An empty id is logged but neither stored nor bound. A non-empty id replaces the stored
        // one and triggers a bind at once.
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        SharedPreferences preferences = AppServices.getSharedPreferences();
        preferences.edit().putString("PushBinder.ClientID", clientId).apply();
        bindClient();
    }

    // 检查绑定状态，未绑定时发起绑定
    public void checkBindState() {
        Logger.debug("bindSucc: " + bound);
        // Heartbeats call this, so a failed or never-started bind is retried on each heartbeat
        // until one succeeds.
        if (bound) {
            return;
        }
        bindClient();
    }

    private void bindClient() {
        SharedPreferences preferences = AppServices.getSharedPreferences();
        // 获取客户端ID
        String clientId = preferences.getString("PushBinder.ClientID", null);
        // 获取账户token
        String token = AppServices.getAccountManager().getName();
        Logger.info("clientID: " + clientId + ", hasToken: " + !TextUtils.isEmpty(token));
        // Unless both the stored id and the account name are present, nothing is sent and bound
        // keeps its current value.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(token)) {
            return;
        }

        // Cancels any bind or unbind still running, so pendingRequest tracks only this request.
        cancelRequest();

        JSONObject json = new JSONObject();

        try {
            json.put("token", token);
            json.put("clientid", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pendingRequest = ServerApi.post("/push/bind", json, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                pendingRequest = null;
                // bound follows the response's success flag, so a failed bind leaves it false and
                // the next heartbeat tries again.
                bound = task.response.success;
            }
        });
    }

    private void unbindClient(final UserAccount.CompletionCallback completion) {
        // Cleared before anything else, so even when no request is sent, the next heartbeat will
        // try to bind again.
        bound = false;

        SharedPreferences preferences = AppServices.getSharedPreferences();
        // 获取客户端ID
        String clientId = preferences.getString("PushBinder.ClientID", null);
        // 获取账户token
        String token = AppServices.getAccountManager().getName();
        Logger.info("clientID: " + clientId + ", hasToken: " + !TextUtils.isEmpty(token));
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(token)) {
            // nothing bound to unbind: the logout goes on
            if (completion != null) {
                completion.onComplete();
            }
            return;
        }

        // A bind still in flight is cancelled before the unbind is posted.
        cancelRequest();

        JSONObject json = new JSONObject();

        try {
            json.put("token", token);
            json.put("clientid", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pendingRequest = ServerApi.post("/push/unbind", json, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                // completion runs once the request finishes, whatever the response, so a failed
                // unbind does not block the logout.
                pendingRequest = null;
                if (completion != null) {
                    completion.onComplete();
                }
            }
        });
    }

    private void cancelRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    public void onAccountChanged() {
        bindClient();
    }

    @Override
    public void onBeforeLogout(@NonNull final UserAccount.CompletionCallback completion) {
        // The logout goes ahead only when unbindClient calls completion, either immediately or
        // after the server replies.
        unbindClient(completion);
    }
}
