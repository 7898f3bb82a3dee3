/*
 * Serves as the entry point for account operations: each method builds one request object, stores
 * it in a field and sends it. For most request kinds, a new call first cancels the task still held
 * from the previous call, so only the newest request of each kind is kept. Guest registration
 * works differently: callers are collected in a shared set, only one guest request is in flight at
 * a time, and failures are retried a limited number of times.
 */
package com.obvalia.account;

import android.os.Handler;
import android.text.TextUtils;

import com.obvalia.network.NetworkUtils;
import com.obvalia.utils.CryptoUtils;

import java.util.HashSet;

class DefaultAccountService implements AccountService {
    private PhoneLogin loginRequest;
    private Register registerRequest;
    private ResetPasswordRequest resetPasswordRequest;
    private NonceLogin nonceLoginRequest;
    private VerifyCodeRequest verifyCodeRequest;
    private AvatarUploader avatarUploader;
    private ModifyPhoneRequest modifyPhoneRequest;
    private ModifyPasswordRequest modifyPasswordRequest;

    private GuestRegisterRequest guestRequest;
    /**
     * Counts guest-register sends since the last registerGuest call; retryGuestRegister stops once
     * it reaches 3.
     */
    private int retryCount;

    /**
     * Holds the callers waiting for the in-flight guest registration; because this is a HashSet, a
     * callback instance added twice is notified once.
     */
    private final HashSet<GuestRegisterRequest.GuestRegisterCallback> pendingCallbacks =
            new HashSet<GuestRegisterRequest.GuestRegisterCallback>();

    @Override
    public void loginWithPhone(String area, String phone, String type, int version, PhoneLogin.Callback2 cb) {
        if (loginRequest != null) {
            // Cancels the previous login's task before replacing it, so only the newest PhoneLogin
            // is held.
            loginRequest.request.cancel();
        }
        loginRequest = new PhoneLogin(area, phone, type, version, cb);
        loginRequest.login();
    }

    @Override
    public void requestVerifyCode(String area, String phone,
                            VerifyCodeRequest.VerifyCodeType type,
                            long captchaid, String captchacode,
                            final VerifyCodeRequest.CaptchaCallback cb) {
        if (verifyCodeRequest != null) {
            verifyCodeRequest.request.cancel();
        }
        verifyCodeRequest = new VerifyCodeRequest(area, phone, type, captchaid, captchacode, cb);
        verifyCodeRequest.send();
    }

    @Override
    public void uploadAvatar(String filepath, AvatarUploader.UploadCallback cb) {
        // Unlike the other methods, no earlier upload is cancelled; the field simply points at the
        // newest uploader.
        avatarUploader = new AvatarUploader(filepath, cb);
        avatarUploader.upload();
    }

    @Override
    public void register(RegisterInfo profile, Register.RegisterCallback cb) {
        if (registerRequest != null) {
            registerRequest.request.cancel();
        }
        registerRequest = new Register(profile, cb);
        registerRequest.register();
    }

    @Override
    public void resetPassword(String area, String phone, String code, String password,
                                     ResetPasswordRequest.ResetPasswordCallback cb) {
        if (resetPasswordRequest != null) {
            resetPasswordRequest.request.cancel();
        }
        resetPasswordRequest = new ResetPasswordRequest(area, phone, code, password, cb);
        resetPasswordRequest.send();
    }

    @Override
    public void modifyPhone(String area, String phone, String password, String code,
                            ModifyPhoneRequest.ModifyPhoneCallback cb) {
        // An empty password sends the stored password unchanged; otherwise the plain text is
        // encrypted first, so ModifyPhoneRequest receives the stored form either way.
        String pw = TextUtils.isEmpty(password) ? UserAccount.getInstance().getPassword() : CryptoUtils.encryptPassword(password);
        if (modifyPhoneRequest != null) {
            modifyPhoneRequest.cancel();
        }
        modifyPhoneRequest = new ModifyPhoneRequest(area, phone,pw, code, cb);
        modifyPhoneRequest.send();
    }

    @Override
    public void modifyPassword(String password, ModifyPasswordRequest.ModifyPasswordCallback cb) {
        if (modifyPasswordRequest != null) {
            modifyPasswordRequest.cancel();
        }
        modifyPasswordRequest = new ModifyPasswordRequest(password, cb);
        modifyPasswordRequest.send();
    }

    public void registerGuest(final GuestRegisterRequest.GuestRegisterCallback cb) {
        if (cb != null) {
            // A null callback is not added, but registration still starts.
            pendingCallbacks.add(cb);
        }
        // Each outside call resets the retry budget, even while a retry cycle is under way.
        retryCount = 0;
        startGuestRegister();
    }

    private void startGuestRegister() {
        // While a guest request is in flight this does nothing, so a second caller only joins
        // pendingCallbacks and is notified by the same result.
        if (guestRequest == null) {
            guestRequest = new GuestRegisterRequest(new GuestRegisterRequest.GuestRegisterCallback() {
                @Override
                public void onResult(boolean success, String msg) {
                    // Cleared first so that a retry, or a caller re-entering registerGuest from
                    // its callback, can start a new request.
                    guestRequest = null;
                    // The set is copied and then cleared before delivery, so callbacks added
                    // during delivery are not notified of this result.
                    HashSet<GuestRegisterRequest.GuestRegisterCallback> callbacks =
                            new HashSet<GuestRegisterRequest.GuestRegisterCallback>(pendingCallbacks);
                    pendingCallbacks.clear();
                    for (GuestRegisterRequest.GuestRegisterCallback cb : callbacks) {
                        cb.onResult(success, msg);
                    }
                    // The pending set only holds callers who joined during or after delivery.
                    // Retries after a failure only notify those callers.
                    if (!success) {
                        retryGuestRegister();
                    }
                }
            });
            guestRequest.send();
            // The count rises once per send: the first send sets it to 1, and two failed retries
            // bring it to 3. A third failure then stops, so one registerGuest call leads to at
            // most three sends.
            ++retryCount;
        }
    }

    // Retries guest registration up to three times; waits ten minutes while offline.
    private void retryGuestRegister() {
        // Retries only while getUserId() is still 0 and fewer than three sends were made.
        if (0 == UserAccount.getInstance().getUserId() && retryCount < 3) {
            // An offline check neither sends nor counts. While offline it re-checks every 600000
            // ms until the network returns or a user id is set.
            if (!NetworkUtils.isNetworkConnected(UserAccount.getEnvironment().getContext())) {
                // The no-argument Handler posts to the Looper of the thread running this code.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryGuestRegister();
                    }
                }, 10 * 60 * 1000);
            } else {
                startGuestRegister();
            }
        }
    }

    public void bindAccount(long appid, String secret, String code,
                            NonceLogin.LoginCallback cb) {
        // The previous nonce login is cancelled before a new one starts requesting its nonce.
        if (nonceLoginRequest != null) {
            nonceLoginRequest.cancel();
        }
        nonceLoginRequest = new NonceLogin(appid, secret, code, cb);
        nonceLoginRequest.requestNonce();
    }
}
