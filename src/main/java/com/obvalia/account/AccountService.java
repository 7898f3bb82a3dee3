package com.obvalia.account;

/**
 * UserAccount holds one AccountServiceImpl and hands it out through getService.
 */
public interface AccountService {
    /**
     * Register
     *
     * @param ri 注册信息
     * @param listener the listener for the register result
     */
    void requestProfile(RegisterInfo ri, Register.RegisterCallback listener);

    /**
     * Request with login ID
     *
     * @param loginIdent login ID
     * @param listener the listener for the result
     */
    void requestLogin(String loginIdent, ModifyPasswordRequest.ModifyPasswordCallback listener);

    /**
     * Upload the avatar picture.
     *
     * @param avatarPath the path of the avatar picture which is to be uploaded.
     * @param listener the listener for the upload result
     */
    void uploadAvatar(String avatarPath, AvatarUploader.UploadCallback listener);

    /**
     * Takes a region plus a captcha challenge id and result. The outcome arrives through a
     * CaptchaCallback.
     */
    void requestBind(String phone, String region, VerifyCodeRequest.VerifyCodeType type,
                            long challengeId, String challengeResult, VerifyCodeRequest.CaptchaCallback listener);

    /**
     * Takes an area code and a session token, unlike the region used by the bind, reset and
     * modify-phone requests.
     */
    void requestSmsCode(String areaCode, String phone, String sessionToken, int smsType, final PhoneLogin.SmsCodeCallback listener);


    void requestPasswordReset(String phone, String region, String password, String sms, final ResetPasswordRequest.ResetPasswordCallback listener);

    void requestModifyPhone(String phone, String region, String password, String sms, final ModifyPhoneRequest.ModifyPhoneCallback listener);
}
