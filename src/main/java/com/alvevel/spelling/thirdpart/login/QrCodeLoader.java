/*
 * Gets a QR login in three asynchronous steps: get an access token with the client_credential
 * grant, exchange it for an SDK ticket, then start the SDK's diff-device OAuth with a signed
 * request. get runs each HTTP step and passes the named JSON field to the next Step. A failure at
 * any step ends the chain with onFailed. The OAuth listener then reports the QR image bytes, and
 * later either the auth code or an error.
 */
package com.alvevel.spelling.thirdpart.login;

import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * WeChat login on another device: fetches the SDK ticket, signs the request and starts the
 * diff-device OAuth, which hands back the QR code picture and, once scanned and confirmed, the
 * auth code.
 */
public class QrCodeLoader {
    // The WeChat app secret of the app's WeChat registration (not part of the tree).
    private static final String kWxAppSecret = "";

    public interface QrCodeCallback {
        void onQrCodeLoaded(byte[] qrBmpData);

        void onFailed(String reason);

        void onAuthCodeReceived(String authCode);
    }

    /**
     * Nested Steps fix the order: the ticket request needs the token, and auth needs the ticket.
     * Nothing runs after the first failed step.
     */
    public void load(final String appId, final QrCodeCallback callback) {
        get("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=" + appId + "&secret=" + kWxAppSecret,
                "access_token", callback, new Step() {
                    @Override
                    public void next(String accessToken) {
                        get("https://api.weixin.qq.com/cgi-bin/ticket/getticket?type=2&access_token=" + accessToken,
                                "ticket", callback, new Step() {
                                    @Override
                                    public void next(String ticket) {
                                        auth(appId, ticket, callback);
                                    }
                                });
                    }
                });
    }

    /**
     * A continuation that receives the single value pulled from the previous response.
     */
    private interface Step {
        void next(String value);
    }

    private void get(String url, final String key, final QrCodeCallback callback, final Step step) {
        new JsonHttpTask(url, NetworkClient.getInstance(), null, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                JSONObject data = task.response.data;
                // Only the key's presence is checked, so a present but empty value is still passed
                // on to the next step.
                if (task.response.success && null != data && data.has(key)) {
                    step.next(data.optString(key));
                } else {
                    callback.onFailed(task.response.errorMessage());
                }
            }
        }).start();
    }

    private void auth(String appId, String ticket, final QrCodeCallback callback) {
        // A UUID without its four dashes leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The timestamp is in seconds, not milliseconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signed string lists appid, noncestr, sdk_ticket and timestamp in that order, joined
        // with &. The same nonce and timestamp must go to auth unchanged for the signature to
        // match.
        String signature = sha1("appid=" + appId + "&noncestr=" + nonce + "&sdk_ticket=" + ticket + "&timestamp=" + timestamp);
        DiffDevOAuthFactory.getDiffDevOAuth().auth(appId, "snsapi_userinfo", nonce, timestamp, signature, new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String path, byte[] imgBuf) {
                callback.onQrCodeLoaded(imgBuf);
            }

            @Override
            public void onQrcodeScanned() {
            }

            @Override
            public void onAuthFinish(OAuthErrCode errCode, String authCode) {
                if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
                    callback.onAuthCodeReceived(authCode);
                } else {
                    // Any other OAuth result is reported by its enum constant name.
                    callback.onFailed(errCode.toString());
                }
            }
        });
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                // Lowercase hex, two characters per byte, so a 20-byte SHA-1 gives 40 characters;
                // a byte of -1 formats as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
