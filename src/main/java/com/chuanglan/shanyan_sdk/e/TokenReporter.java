/*
 * Builds an encrypted token from the stored app identity, an access code and a phone label, then
 * hands it to TrackManager as either a success or an error. init must run first, because
 * reportToken reads both the context and the secret it stores. On either path, a held auth
 * activity is finished before TrackManager is called, when isActivity is set.
 */
package com.chuanglan.shanyan_sdk.e;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.chuanglan.shanyan_sdk.c.AesUtil;
import com.chuanglan.shanyan_sdk.c.SpHelper;
import com.chuanglan.shanyan_sdk.c.StringUtils;
import com.chuanglan.shanyan_sdk.view.AuthActivityHolder;

import org.json.JSONObject;

public class TokenReporter {

    private static volatile TokenReporter instance = null;
    private Context context;
    private String secret;

    public static TokenReporter getInstance() {
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TokenReporter();
                }
            }
        }
        return instance;
    }

    public void init(Context context, String secret) {
        this.context = context;
        this.secret = secret;
    }

    /**
     * The fixed type code "3" becomes part of the token prefix.
     */
    public void requestToken(String access_code, String mobile, boolean isActivity, long id, long encrypt_time) {
        reportToken("3", access_code, mobile, isActivity, id, encrypt_time);
    }

    private void reportToken(String ct, String access_code, String mobileText, boolean isActivity, long id, long encrypt_time) {
        // Taken before any work so TrackManager can measure elapsed time for both outcomes.
        long step_timer = SystemClock.uptimeMillis();
        try {
            final String appId = (String) SpHelper.get(context, "appId", "");
            String accountFlag = (String) SpHelper.get(context, "accountFlag", "");

            JSONObject account = new JSONObject();
            account.put("ap", appId);
            account.put("tk", access_code);
            account.put("au", mobileText);
            account.put("dd", SpHelper.get(context, "DID", ""));
            account.put("ud", SpHelper.get(context, "uuid", ""));
            account.put("vs", "2.3.0.3");
            account.put("tp", "0");
            // First 16 chars of the derived key are the AES key, the rest is the IV
            String key = AesUtil.deriveKey(secret);
            String enKey = key.substring(0, 16);
            String enIvKey = key.substring(16);
            // 11 = NO_PADDING | NO_WRAP | URL_SAFE
            String result = Base64.encodeToString(AesUtil.encrypt(account.toString().getBytes("utf-8"), enKey, enIvKey), 11);


            JSONObject obj = new JSONObject();
            // With accountFlag "1", appId "X" and ct "3", the token is "A3X-" plus the ciphertext;
            // otherwise it is "A3-" plus the ciphertext.
            obj.put("token", StringUtils.isNotEmpty(accountFlag) && "1".equals(accountFlag) ? "A" + ct + appId + "-" + result : "A" + ct + "-" + result);

            if (isActivity) {
                finishAuthActivity();
            }
            String resultToken = obj.toString();
            TrackManager.getInstance().handleResult("CTCC", 1000, resultToken, access_code, step_timer, id, encrypt_time);
        } catch (Exception e) {
            e.printStackTrace();
            if (isActivity) {
                finishAuthActivity();
            }
            // Any failure while building or encrypting, such as a short derived key, is reported
            // with code 1014 and the exception class name.
            TrackManager.getInstance().handleError("CTCC", 1014,
                    "getMobileNum()" + e.toString(),
                    3, "1014",
                    e.getClass().getName(), step_timer, id, encrypt_time);
        }
    }

    private void finishAuthActivity() {
        // Both the reference and its referent are checked, since the activity may already be gone.
        if (AuthActivityHolder.activityRef != null && AuthActivityHolder.activityRef.get() != null) {
            AuthActivityHolder.activityRef.get().finish();
        }
    }
}
