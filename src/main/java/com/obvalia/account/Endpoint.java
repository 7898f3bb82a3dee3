/*
 * Names each server API that the account requests use and maps it to a URL path. getPath first
 * asks the current environment for an override and falls back to a fixed path only when the
 * override is null.
 */
package com.obvalia.account;

public enum Endpoint {
    kLogin,
    kRegister,
    kLoginRegister,
    kNonce,
    kAuth,
    kGuestRegister,
    kOpenLogin,
    kVerifyCode,
    kCheckVerifyCode,
    kFindPassword,
    kModifyPhone,
    kModifyPassword,
    kModifyNickName,
    kModifyEnglishName,
    kSetAvatar,
    kModifyGender,
    kModifyBirthDay,
    kModifySign,
    kModifyAudioBrief,
    kAreaCodes,
    kWeixinLogin,
    ;

    public String getPath() {
        // Any non-null override wins, including an empty string; only null falls through to the
        // switch.
        String ret = UserAccount.getEnvironment().getPathOverride(this);
        if (ret == null) {
            // Every constant has a case, so without an override the result is never null. A
            // constant added without a case here would make getPath return null for it.
            switch (this) {
                case kLogin:
                    ret = "/account/login";
                    break;
                case kRegister:
                    ret = "/account/register";
                    break;
                case kLoginRegister:
                    ret = "/account/login/register";
                    break;
                case kNonce:
                    ret = "/account/nonce_uptoken";
                    break;
                case kAuth:
                    ret = "/account/uptoken";
                    break;
                case kGuestRegister:
                    ret = "/account/register_guest";
                    break;
                case kOpenLogin:
                    ret = "/account/thirdparty";
                    break;
                // This path and kWeixinLogin's path start with "/base", unlike the other fixed
                // paths.
                case kVerifyCode:
                    ret = "/base/account/vcode/get";
                    break;
                case kCheckVerifyCode:
                    ret = "/account/vcode/check";
                    break;
                case kFindPassword:
                    ret = "/account/reset_password";
                    break;
                case kModifyPhone:
                    ret = "/account/update_phone";
                    break;
                case kModifyPassword:
                    ret = "/account/up_password";
                    break;
                case kModifyNickName:
                    ret = "/account/update_name";
                    break;
                case kSetAvatar:
                    ret = "/account/set_avatar";
                    break;
                case kModifyGender:
                    ret = "/account/update_gender";
                    break;
                case kModifyBirthDay:
                    ret = "/account/update_birthday";
                    break;
                case kModifySign:
                    ret = "/account/update_sign/v2";
                    break;
                case kModifyAudioBrief:
                    ret = "/account/set_audio_brief";
                    break;
                case kAreaCodes:
                    ret = "/account/areacodes";
                    break;
                // kModifyEnglishName's case sits after kAreaCodes; the order of switch cases does
                // not affect the result.
                case kModifyEnglishName:
                    ret = "/account/update_enname";
                    break;
                case kWeixinLogin:
                    ret = "/base/account/thirdparty/weixin/login";
                    break;
            }
        }
        return ret;
    }

}
