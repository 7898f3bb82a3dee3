package com.obvalia.account;

/**
 * UserAccount holds one DefaultAccountService and hands it out through getService.
 */
public interface AccountService {
    /**
     * Register
     *
     * @param ri 注册信息
     * @param listener the listener for the register result
     */
    void register(RegisterInfo ri, Register.RegisterCallback listener);

    /**
     * Change the password of the current account
     *
     * @param password the new password
     * @param listener the listener for the result
     */
    void modifyPassword(String password, ModifyPasswordRequest.ModifyPasswordCallback listener);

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
    void requestVerifyCode(String region, String phone, VerifyCodeRequest.VerifyCodeType type,
                            long challengeId, String challengeResult, VerifyCodeRequest.CaptchaCallback listener);

    /**
     * Logs in with an area code, phone number and password.
     */
    void loginWithPhone(String areaCode, String phone, String password, int cate, final PhoneLogin.Callback2 listener);


    void resetPassword(String region, String phone, String sms, String password, final ResetPasswordRequest.ResetPasswordCallback listener);

    void modifyPhone(String region, String phone, String password, String sms, final ModifyPhoneRequest.ModifyPhoneCallback listener);
}
