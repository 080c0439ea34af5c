/*
 * Request body for a mobile verification step. It is set once through the five-argument
 * constructor and read only through Gson serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class MobileVerificationRequest {
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("nation_code")
    private String nationCode;
    @SerializedName("two_fa_channel")
    private CreateSendVerificationCodeInput.VerificationChannel twoFaChannel;
    @SerializedName("two_fa_code")
    private String twoFaCode;
    @SerializedName("verification_code")
    private String verificationCode;

    /**
     * Four of the five parameters are Strings: mobile, nationCode, twoFaCode and verificationCode.
     * Passing them in the wrong order still compiles and sends the values under the wrong keys.
     */
    public MobileVerificationRequest(String mobile, String nationCode, CreateSendVerificationCodeInput.VerificationChannel twoFaChannel, String twoFaCode, String verificationCode) {
        this.mobile = mobile;
        this.nationCode = nationCode;
        this.twoFaChannel = twoFaChannel;
        this.twoFaCode = twoFaCode;
        this.verificationCode = verificationCode;
    }
}
