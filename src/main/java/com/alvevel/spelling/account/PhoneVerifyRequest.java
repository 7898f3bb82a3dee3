package com.alvevel.spelling.account;

import com.obvalia.account.VerifyCodeRequest;

import java.io.Serializable;

/**
 * What the SMS code screen needs to know of the phone screen that sent the code: the area code,
 * phone, password (when changing the phone), the purpose, and the picture captcha the server asked
 * for.
 */
public class PhoneVerifyRequest implements Serializable {
    private final String code;
    private final String phone;
    private final String password;
    private final VerifyCodeRequest.VerifyCodeType verifyCodeType;
    private boolean needPictureCode;
    private long pictureCodeId;
    private String pictureCodeUrl;

    public PhoneVerifyRequest(String code, String phone, String password, VerifyCodeRequest.VerifyCodeType verifyCodeType) {
        this.code = code;
        this.phone = phone;
        this.password = password;
        this.verifyCodeType = verifyCodeType;
    }

    public void setVerifyInfo(boolean needPictureCode, long pictureCodeId, String pictureCodeUrl) {
        this.needPictureCode = needPictureCode;
        this.pictureCodeId = pictureCodeId;
        this.pictureCodeUrl = pictureCodeUrl;
    }

    public String getCode() {
        return code;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public VerifyCodeRequest.VerifyCodeType getVerifyCodeType() {
        return verifyCodeType;
    }

    public boolean isNeedPictureCode() {
        return needPictureCode;
    }

    public long getPictureCodeId() {
        return pictureCodeId;
    }

    public String getPictureCodeUrl() {
        return pictureCodeUrl;
    }
}
