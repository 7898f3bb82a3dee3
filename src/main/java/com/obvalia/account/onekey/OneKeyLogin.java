/*
 * Drives one-key phone login through static methods that share three static fields. init stores
 * appId and initialises the SDK; when the result code is 1022 and the account is not a guest, it
 * pre-fetches the number. Each pre-fetch result overwrites the shared code and result.
 * getPhoneInfo reads that recorded code to decide between opening the login flow and reporting
 * failure. startOneKeyLogin listens for the auth status and the login result, and a token from a
 * 1000 login result is passed with appId to FlashPhoneBind. init must run first, or appId stays
 * null and the code stays 0.
 */
package com.obvalia.account.onekey;

import android.content.Context;
import android.text.TextUtils;

import com.chuanglan.shanyan_sdk.d.c_2;
import com.chuanglan.shanyan_sdk.d.f;
import com.obvalia.account.UserAccount;
import com.obvalia.log.LogReporter2;

import org.json.JSONObject;

public class OneKeyLogin {
    private static String phoneInfoResult;
    private static int phoneInfoCode;
    private static String appId;


    public interface LoginListener {
        void onPhoneInfoSuccess(int code, String result);

        void onPhoneInfoFail(int code, String result);

        void onAuthStatusSuccess(int code, String result);

        void onAuthStatusFail(int code, String result);

        void onAuthPageClosed(int code, String result);

        void onLoginError(String error);

        void onLoginSuccess(String phone);
    }

    public interface PreLoginCallback {
        void onResult(int code, String result);
    }


    /**
     * 初始化闪验SDK，初始化成功且已登录时预取号
     *
     * @param appId ：闪验平台应用的appId
     */
    public static void init(Context context, String appId) {
        // Returns early without storing appId or calling the SDK, leaving the code at 0, which
        // getPhoneInfo treats as failure.
        if (context == null || TextUtils.isEmpty(appId)) {
            return;
        }
        OneKeyLogin.appId = appId;
        com.chuanglan.shanyan_sdk.a_2.a().a(context, OneKeyLogin.appId, new c_2() {
            @Override
            public void a(int code, String result) {
                //初始化结果回调
                if (code == 1022) {
                    // Guest accounts get no pre-fetch here, so phoneInfoCode stays unchanged until
                    // preLogin is called.
                    if (!UserAccount.getInstance().isGuest()) {
                        preLogin();
                        //初始化成功，预取号
                        LogReporter2.logModuleMessage("one_key_login",
                                "  initSuccess code  " + code + "  result  " + result);
                    }
                } else {
                    // The init failure code and result are recorded, so a later getPhoneInfo
                    // reports this failure.
                    phoneInfoCode = code;
                    phoneInfoResult = result;
                    //初始化失败
                    LogReporter2.logModuleMessage("one_key_login",
                            "  initFail  code  " + code + "  result  " + result);
                }
            }
        });

    }

    /**
     * 根据预取号是否成功执行预取号成功、失败事件
     *
     * @param phoneInfoListener ：SDK登录状态监听回调
     */
    public static void getPhoneInfo(LoginListener phoneInfoListener, com.chuanglan.shanyan_sdk.e.a_2 AuthPageCallback) {
        // Returns silently, with no listener call, if either argument is null.
        if (phoneInfoListener == null || AuthPageCallback == null) {
            return;
        }

        // Only the last recorded code is checked, and no new request is made. If the last
        // pre-fetch reported 1022, the auth-page callback is registered and the listeners start.
        // Any other value goes to onPhoneInfoFail, including 0 before any result has arrived.
        if (phoneInfoCode == 1022) {
            phoneInfoListener.onPhoneInfoSuccess(phoneInfoCode, phoneInfoResult);
            com.chuanglan.shanyan_sdk.a_2.a().a(AuthPageCallback);
            startOneKeyLogin(phoneInfoListener);
            LogReporter2.logModuleMessage("one_key_login",
                    "  getPhoneInfoSuccess phoneInfoCode  " + phoneInfoCode + "  phoneInfoResult  " + phoneInfoResult);
        } else {
            phoneInfoListener.onPhoneInfoFail(phoneInfoCode, phoneInfoResult);
            LogReporter2.logModuleMessage("one_key_login",
                    "  getPhoneInfoFail  phoneInfoCode  " + phoneInfoCode + "  phoneInfoResult  " + phoneInfoResult);
        }
    }


    public static void dismissAuthPage() {
        com.chuanglan.shanyan_sdk.a_2.a().d();
    }

    public static void preLogin() {
       // Pre-fetches with no callback, so the result is only recorded.
       preLoginWithCallback(null);
    }

    public static void preLoginWithCallback(PreLoginCallback callback) {
        // Captured so that the callback can log the elapsed milliseconds as flash_time.
        final long startTime = System.currentTimeMillis();
        com.chuanglan.shanyan_sdk.a_2.a().a(new com.chuanglan.shanyan_sdk.d.b_2() {
            @Override
            public void a(int code, String result) {
                LogReporter2.logEventTag("Login_Page", "flash_time:" + (System.currentTimeMillis() - startTime));
                // Every result, success or failure, overwrites the shared code and result before
                // the optional callback runs.
                phoneInfoCode = code;
                phoneInfoResult = result;
                if (callback != null) {
                    callback.onResult(code, result);
                }
            }
        });
    }

    /**
     * 授权状态监听回调、授权页面事件监听回调
     */
    private static void startOneKeyLogin(final LoginListener listener) {
        //开启授权状态监听回调和授权页面事件监听回调
        com.chuanglan.shanyan_sdk.a_2.a().a(false, new f() {
            @Override
            public void a(int code, String result) {
                // Code 1000 goes to onAuthStatusSuccess and any other code to onAuthStatusFail;
                // both are logged.
                if (code == 1000) {
                    listener.onAuthStatusSuccess(code, result);
                    LogReporter2.logModuleMessage("one_key_login",
                            "  getOpenLoginAuthStatusSuccess code  " + code + "  result  " + result);
                } else {
                    listener.onAuthStatusFail(code, result);
                    LogReporter2.logModuleMessage("one_key_login",
                            "  getOpenLoginAuthStatusFail code  " + code + "  result  " + result);
                }
            }
        }, new com.chuanglan.shanyan_sdk.d.e() {
            @Override
            public void a(int code, String result) {
                // A 1000 result must carry a non-empty token, 1011 reports the auth page as
                // closed, and every other code becomes a login error.
                if (code == 1000) {
                    LogReporter2.logModuleMessage("one_key_login",
                            "  getOneKeyLoginStatusSuccess code  " + code + "  result  " + result);
                    try {
                        // A result that is not valid JSON throws here. The catch below reports the
                        // exception text through onLoginError.
                        JSONObject jsonObject = new JSONObject(result);
                        String token = jsonObject.optString("token");
                        if (TextUtils.isEmpty(token)) {
                            listener.onLoginError(" result param is empty " + result);
                        } else {
                           // appId is the static value set by init, so it is null if init returned
                           // early.
                           FlashPhoneBind flashPhoneBind = new FlashPhoneBind(appId, token, listener);
                           flashPhoneBind.bindPhone();
                        }
                    } catch (Exception e) {
                        listener.onLoginError(e.toString());
                        e.printStackTrace();
                    }
                } else if (code == 1011) {
                    LogReporter2.logModuleMessage("one_key_login",
                            "  finishAuthActivity  ");
                    listener.onAuthPageClosed(code, result);
                } else {
                    listener.onLoginError("code " + code + " result " + result);
                    LogReporter2.logModuleMessage("one_key_login",
                            "  getOneKeyLoginStatusFail code  " + code + "  result  " + result);
                }

            }
        });
    }

}
