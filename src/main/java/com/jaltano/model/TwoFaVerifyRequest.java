/*
 * Carries a two-factor verification request that Gson writes under snake_case keys: the channel
 * and code, plus the nation code, identity and the code received by SMS or email. Each field has
 * only a setter, so a caller fills the fields it needs. Any field left unset stays null, and Gson
 * omits null fields from the JSON by default.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class TwoFaVerifyRequest {

    /**
     * two_fa_channel
     * 认证类型
     * 取值 string
     */
    @SerializedName("two_fa_channel")
    private String twoFaChannel;

    /**
     * two_fa_code
     * 取值  string
     */
    @SerializedName("two_fa_code")
    private String twoFaCode;

    /**
     * nation_code
     * 国家码
     * 取值 string
     */
    @SerializedName("nation_code")
    private String nationCode;

    /**
     * identity
     * 邮箱或手机
     * 取值 string
     */
    @SerializedName("identity")
    private String identity;

    /**
     * verification_code
     * 短信或邮箱收到的验证码
     * 取值 string
     */
    @SerializedName("verification_code")
    private String verificationCode;

    public void setTwoFaChannel(String twoFaChannel) {
        this.twoFaChannel = twoFaChannel;
    }

    public void setTwoFaCode(String twoFaCode) {
        this.twoFaCode = twoFaCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
