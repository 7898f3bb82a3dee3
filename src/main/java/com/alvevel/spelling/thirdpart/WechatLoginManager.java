/*
 * Binds a WeChat account to the current user in two steps. dispatch stores the caller's Callback2
 * and asks ThirdPartChecker to start a login marked "bind". onWechatAuthResp exchanges the auth
 * code for an openId and token, and bindWechat then posts them to the server. Each path that
 * reports to bindCallback clears it afterwards. A successful bind also posts BindSucc on EventBus.
 */
package com.alvevel.spelling.thirdpart;

import de.greenrobot.event.EventBus;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.obvalia.utils.EnumHolder;

import cn.cydevex.web.WebBridge;
import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatLoginManager extends WebBridge {

    public enum BindResult {
        BindSucc
    }

    private HttpTask loginRequest;
    private HttpTask bindRequest;
    private Callback2 bindCallback;

    /**
     * instance is not declared here, so it comes from WebBridge. The cast expects that field to
     * hold this class.
     */
    public static WechatLoginManager getInstance() {
        if (null == instance) {
            instance = new WechatLoginManager();
        }
        return (WechatLoginManager) instance;
    }

    @Override
    public void dispatch(Callback2 callback) {
        // Aborts any token exchange or bind still in flight and tells the previous callback it was
        // cancelled before the new one replaces it.
        cancelRequests();

        bindCallback = callback;
        ThirdPartChecker.getInstance().requestLogin("bind");
    }

    public void onWechatAuthResp(final SendAuth.Resp resp) {
        // The handle is kept so cancelRequests can abort the token exchange.
        loginRequest = ThirdPartChecker.getInstance().requestToken(resp.code, new ThirdPartChecker.Callback() {
            @Override
            public void onSuccess(String openId, String token) {
                loginRequest = null;
                bindWechat(openId, token);
            }

            @Override
            public void onError(String failMsg) {
                // A failed token exchange reaches the caller as onCancel, not onError.
                loginRequest = null;
                if (null != bindCallback) {
                    bindCallback.onCancel();
                    bindCallback = null;
                }
            }
        });
    }

    private void bindWechat(String openId, String token) {
        JSONObject js = new JSONObject();
        try {
            js.put("access_token", token);
            js.put("openid", openId);
        } catch (JSONException ex) {}

        // The handle is kept so a later dispatch can cancel the bind request.
        bindRequest = ServerApi.post("/account/wechat/bind", js, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                bindRequest = null;
                if (task.response.success) {
                    // Posted even when no callback is waiting, so other subscribers still learn of
                    // the binding.
                    EventBus.getDefault().post(new EnumHolder(BindResult.BindSucc));
                    if (null != bindCallback) {
                        bindCallback.onSuccess();
                        bindCallback = null;
                    }
                } else if (null != bindCallback) {
                    bindCallback.onError(task.response.errorMessage());
                    bindCallback = null;
                }
            }
        });
    }

    private void cancelRequests() {
        if (null != loginRequest) {
            loginRequest.cancel();
            loginRequest = null;
        }

        if (null != bindRequest) {
            bindRequest.cancel();
            bindRequest = null;
        }

        if (null != bindCallback) {
            // bindCallback is not cleared here. dispatch overwrites it right after this call.
            bindCallback.onError("cancelled");
        }
    };
}
