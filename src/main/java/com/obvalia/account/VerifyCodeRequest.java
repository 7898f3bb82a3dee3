/*
 * Asks the server to send a verification code to a phone and reports whether a captcha must be
 * solved first. send posts the phone, the area, an optional type and the captcha answer.
 * onTaskFinished turns the "ent" part of the response into captcha fields for CaptchaCallback.
 * VerifyCodeType names the purpose of the code and maps each purpose to a number and to the string
 * sent as vtype.
 */
package com.obvalia.account;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.network.HttpTask;

public class VerifyCodeRequest implements HttpTask.TaskCallback {
    HttpTask request;

    private CaptchaCallback callback;
    private String phone;
    private VerifyCodeType type;
    private long captchaId;
    private String captchaCode;
    private String area;
    private String path;

    public VerifyCodeRequest(String area, String phone, VerifyCodeType type,
                             long captchaId, String captchaCode, CaptchaCallback callback) {
        this.phone = phone;
        this.type = type;
        this.area = area;
        this.captchaId = captchaId;
        this.captchaCode = captchaCode;
        this.callback = callback;
    }

    public void send() {
        JSONObject jparam = new JSONObject();
        try {
            jparam.put("phone", this.phone);
            jparam.put("area", this.area);
            if (this.type != null) {
                jparam.put("vtype", type.toString());
            }
            // A captchaId of 0 means there is no captcha answer, and both captcha fields are left
            // out. With captchaId 42 and code "ab", the body gains captchaid 42 and captchacode
            // "ab".
            if (captchaId != 0) {
                jparam.put("captchaid", this.captchaId);
                jparam.put("captchacode", this.captchaCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.request = UserAccount.getEnvironment().post(
                TextUtils.isEmpty(this.path) ? Endpoint.kVerifyCode.getPath() : this.path, jparam, this);
    }

    @Override
    public void onTaskFinished(HttpTask task) {
        if (task.response.success) {
            JSONObject jdata = task.response.data;
            // If the request succeeded but carried no data, no callback is made.
            if (null != jdata) {
                JSONObject jent = jdata.optJSONObject("ent");
                // A missing ent is treated as empty, which gives needCaptcha false, id 0 and an
                // empty url.
                if (jent == null)
                    jent = new JSONObject();
                // Only a status of exactly 1 asks for a captcha; 0, 2 or a missing status do not.
                boolean needCaptcha = jent.optInt("status") == 1;
                long id = jent.optLong("captchaid");
                String url = jent.optString("captchaurl");
                if (callback != null)
                    callback.onResult(true, needCaptcha, id, url, false, null);
            }
        } else if(task.response.errorCode == -4) {
            if (callback != null)
                callback.onResult(false, false, 0, "", true, task.response.errorMessage());
        } else {
            if (callback != null)
                callback.onResult(false, false, 0, "", false, task.response.errorMessage());
        }
        // Cleared so that the callback is notified at most once.
        callback = null;
    }

    public enum VerifyCodeType {

        kRegister(1),

        kResetPassword(2),

        kModifyPhoneNumber(3),

        kCloseParentControl(4);

        private int value;

        private VerifyCodeType(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Each of the four constants maps to its own string, so the null default is never
            // returned for a declared constant.
            String ret = null;
            if (this.equals(kRegister)) {
                ret = "register";
            } else if (this.equals(kResetPassword)) {
                ret = "reset_passwd";
            } else if (this.equals(kModifyPhoneNumber)) {
                ret = "upphone";
            }else if (this.equals(kCloseParentControl)) {
                ret = "close_class_check";
            }
            return ret;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the four constants in order; a value outside 1 to 4 returns null. For example,
         * fromValue(3) returns kModifyPhoneNumber.
         */
        public static VerifyCodeType fromValue(int value) {
            VerifyCodeType ret = null;
            for (VerifyCodeType i : VerifyCodeType.values()) {
                if (i.getValue() == value) {
                    ret = i;
                    break;
                }
            }

            return ret;
        }
    }


    public interface CaptchaCallback {
        void onResult(boolean success, boolean needCaptcha, long id, String url, boolean needCheckCode, String msg);
    }
}
