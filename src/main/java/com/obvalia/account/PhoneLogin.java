/*
 * Logs in with an area code, phone number and password. The constructor encrypts the password
 * once. login posts the fields to the login endpoint with this object as the callback.
 * onTaskFinished stores the session and reports the result. A caller passing an ExtendedCallback
 * also receives the bind-phone flags from the response; a plain Callback2 gets the three-argument
 * form. The result is delivered once, and then the callback is cleared.
 */
package com.obvalia.account;

import com.obvalia.network.HttpTask;
import com.obvalia.utils.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLogin implements HttpTask.TaskCallback {
    public interface Callback2 {
        void onResult(boolean success, int errorCode, String errorMsg);
    }

    public interface ExtendedCallback extends Callback2 {
        void onResult(boolean success, int errorCode, String errorMsg,
                      boolean isNeedBindPhone, int forceBindPhone);
    }

    String area;
    String phone;
    String password;
    int cate;
    Callback2 callback;
    HttpTask request;

    public PhoneLogin(String area, String phone, String password, int cate, Callback2 callback) {
        this.area = area;
        this.phone = phone;
        // Only the encrypted value is kept. saveSession later stores this same value in the
        // account.
        this.password = CryptoUtils.encryptPassword(password);
        this.cate = cate;
        this.callback = callback;
    }

    public void login() {
        JSONObject postArgs = new JSONObject();
        try {
            // With a null phone no field is added, and the post goes out with an empty body.
            if (phone != null) {
                postArgs.put("area", area);
                postArgs.put("phone", phone);
                postArgs.put("pw", password);
                postArgs.put("cate", cate);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        request = UserAccount.getEnvironment().post(Endpoint.kLogin.getPath(), postArgs, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject body = task.response.data;
            boolean isNeedBindPhone = false;
            int forceBindPhone = 0;
            // The flags stay false and 0 when the body is null. optBoolean and optInt give the
            // same defaults when a key is missing.
            if (body != null) {
                isNeedBindPhone = body.optBoolean("isneedbindphone");
                forceBindPhone = body.optInt("forcebindphone");
            }
            // A successful HTTP response still fails with the parse-failure message "解析数据失败" and
            // error code 0 when mid is missing or not positive, for example mid 0.
            if (hasValidMid(body)) {
                saveSession(body);
                clearUserState();

                //设置登陆方式
                UserAccount.getInstance().saveLastLoginType(1);
                if (callback != null) {
                    if (callback instanceof ExtendedCallback) {
                        ((ExtendedCallback) callback).onResult(true, 0, null, isNeedBindPhone, forceBindPhone);
                    } else {
                        callback.onResult(true, 0, null);
                    }
                }
            } else {
                if (callback != null) {
                    if (callback instanceof ExtendedCallback) {
                        ((ExtendedCallback) callback).onResult(false, 0, "解析数据失败",
                                false, 0);
                    } else {
                        callback.onResult(false, 0, "解析数据失败");
                    }
                }
            }
        } else {
            // On a failed response the server's errorCode and message are passed through. An
            // ExtendedCallback receives false and 0 for the bind-phone flags.
            if (callback != null) {
                if (callback instanceof ExtendedCallback) {
                    ((ExtendedCallback) callback).onResult(false, task.response.errorCode, task.response.errorMessage(),
                            false, 0);
                } else {
                    callback.onResult(false, task.response.errorCode, task.response.errorMessage());
                }
            }
        }

        callback = null;
    }

    private boolean hasValidMid(JSONObject body) {
        // optLong returns 0 for a missing or non-numeric mid, so such a body counts as invalid.
        return body != null && body.optLong("mid") > 0;
    }

    private void saveSession(JSONObject body) {
        long mid = body.optLong("mid");
        String token = body.optString("token");
        UserAccount account = UserAccount.getInstance();
        // Stores mid, the encrypted password and the token with false as the first argument. The
        // full body is merged afterwards.
        account.updateAccount(false, mid, password, token);
        account.updateFromJson(body);
    }

    private void clearUserState() {
        UserAccount.getInstance().saveAccount();
    }
}
