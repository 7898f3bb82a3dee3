/*
 * Checks a phone verification code with the server and reports the outcome through
 * CheckCodeCallback. The constructor only stores the inputs. send builds the JSON body and posts
 * it, and the HTTP layer then calls onTaskFinished on this same object, which reads the response
 * and invokes the callback. The posted task is kept in request so a caller can cancel it.
 */
package com.obvalia.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.network.HttpTask;

public class CheckVerifyCodeRequest implements HttpTask.TaskCallback {
    HttpTask request;

    private CheckCodeCallback callback;
    private String phone;
    private String code;
    private VerifyCodeRequest.VerifyCodeType type;
    private String area;
    private String path;

    public CheckVerifyCodeRequest(String area, String phone, String code, VerifyCodeRequest.VerifyCodeType type, CheckCodeCallback callback) {
        this.phone = phone;
        this.type = type;
        this.code = code;
        this.area = area;
        this.callback = callback;
    }

    public void send() {
        JSONObject jparam = new JSONObject();
        try {
            jparam.put("phone", this.phone);
            jparam.put("area", this.area);
            // vtype is left out when type is null; otherwise it carries the enum's string form,
            // such as "register" for kRegister.
            if (this.type != null) {
                jparam.put("vtype", type.toString());
            }
            jparam.put("version", 1);
            jparam.put("code", this.code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-empty path field is used as the URL path instead of the kCheckVerifyCode endpoint
        // path.
        this.request = UserAccount.getEnvironment().post(
                TextUtils.isEmpty(this.path) ? Endpoint.kCheckVerifyCode.getPath() : this.path, jparam, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        HashMap<String, Object> extend = new HashMap<>();
        // On success, every key of the response's "ext" object is copied into extend with its raw
        // value; on a failed request extend stays empty.
        if (task.response.success) {
            JSONObject jdata = task.response.data;
            if (null != jdata) {
                JSONObject jent = jdata.optJSONObject("ent");
                // The check passes only when data.ent.ok is true; a missing ent or ok counts as
                // failure, which is reported with no message.
                boolean success = null != jent && jent.optBoolean("ok");
                JSONObject jext = jdata.optJSONObject("ext");
                if (null != jext) {
                    Iterator<String> keys = jext.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        extend.put(key, jext.opt(key));
                    }
                }
                if (success) {
                    callback.onResult(true, code, false, null, extend);
                    return;
                }
            }
            callback.onResult(false, code, false, null, extend);
        } else if (task.response.errorCode == -4) {
            callback.onResult(false, code, true, task.response.errorMessage(), extend);
        } else {
            callback.onResult(false, code, false, task.response.errorMessage(), extend);
        }
    }


    public interface CheckCodeCallback {
        void onResult(boolean success, String code, boolean needCaptcha, String msg, @NonNull HashMap<String, Object> extend);
    }
}
