/*
 * Signs in to the app through a third-party account. login and loginWithAuthCode store the
 * listener and callback in fields, then start the platform step. For QQ the open id and token come
 * straight back from TencentShareManager. For WeChat the auth code arrives later, either through
 * onAuthResp or as a QR code's auth code. requestToken turns that code into an openid and token,
 * and openLogin sends them with the platform type to OpenLoginRequest. Failures go to the
 * callback.
 */
package com.alvevel.spelling.thirdpart.login;

import android.app.Activity;

import com.alvevel.spelling.thirdpart.TencentShareManager;
import com.alvevel.spelling.thirdpart.ThirdPartChecker;
import com.obvalia.account.OpenLoginRequest;
import com.obvalia.account.PhoneLogin;
import com.obvalia.statistics.ShareUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Logs in with WeChat (the app's request, then the auth code from WXEntryActivity or a QR scan)
 * or QQ, and signs in to the app with the open id and token through OpenLoginRequest.
 */
public class ThirdPartLogin {
    // Open platform types of OpenLoginRequest.
    private static final int kOpenTypeWeiXin = 1;
    private static final int kOpenTypeQQ = 2;

    public interface ThirdPartLoginListener {
        void onLoginStart();
    }

    /**
     * Kept after login returns because the WeChat reply reaches onAuthResp later. A newer login
     * call replaces them, and later results then go to the newer callback.
     */
    private ThirdPartLoginListener listener;
    private PhoneLogin.ExtendedCallback callback;

    public void login(Activity activity, ShareUtils.SharePlatform platform, ThirdPartLoginListener listener,
                      PhoneLogin.ExtendedCallback callback) {
        this.listener = listener;
        this.callback = callback;
        if (platform == ShareUtils.SharePlatform.kWeiXin) {
            // Only sends the request; onLoginStart fires once the auth code comes back.
            ThirdPartChecker.getInstance().requestLogin("login");
        } else if (platform == ShareUtils.SharePlatform.kQQ) {
            TencentShareManager.getInstance().login(activity, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    // QQ's completion object is a JSON object carrying openid and access_token.
                    JSONObject json = (JSONObject) o;
                    onLoginStart();
                    openLogin(kOpenTypeQQ, TencentShareManager.getAppId(), json.optString("openid"),
                            json.optString("access_token"));
                }

                @Override
                public void onError(UiError uiError) {
                    onFailed(uiError.errorMessage);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * The entry point for a QR login: the auth code already exists, so no WeChat request is sent.
     */
    public void loginWithAuthCode(String authCode, ThirdPartLoginListener listener, PhoneLogin.ExtendedCallback callback) {
        this.listener = listener;
        this.callback = callback;
        requestToken(authCode);
    }

    public void onAuthResp(SendAuth.Resp resp) {
        // 0 is success; -2 is the user cancelling, which is ignored. Any other code reports errStr
        // as a failure.
        if (resp.errCode == 0) {
            requestToken(resp.code);
        } else if (resp.errCode != -2) {
            onFailed(resp.errStr);
        }
    }

    private void requestToken(String code) {
        // The listener hears about the start before the token exchange, so it covers the network
        // wait.
        onLoginStart();
        ThirdPartChecker.getInstance().requestToken(code, new ThirdPartChecker.Callback() {
            @Override
            public void onSuccess(String openId, String token) {
                openLogin(kOpenTypeWeiXin, ThirdPartChecker.getAppId(), openId, token);
            }

            @Override
            public void onError(String failMsg) {
                onFailed(failMsg);
            }
        });
    }

    private void openLogin(int openType, String openKey, String openId, String token) {
        // The result of the app sign-in goes straight to the stored callback.
        new OpenLoginRequest(openType, openKey, openId, token, callback).send();
    }

    private void onLoginStart() {
        if (null != listener) {
            listener.onLoginStart();
        }
    }

    private void onFailed(String msg) {
        if (null != callback) {
            // Reports the failure with msg; all other arguments are false or zero.
            callback.onResult(false, 0, msg, false, 0);
        }
    }
}
