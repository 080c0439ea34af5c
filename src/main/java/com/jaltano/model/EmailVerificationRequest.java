/*
 * Request body for an email verification step. It is set entirely through the constructor and has
 * no accessors, so Gson serialization is the only way its values are read.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class EmailVerificationRequest {
    @SerializedName("email")
    private String email;
    /**
     * Typed as CreateSendVerificationCodeInput.VerificationChannel, not the
     * LoginRequest.TwoFaChannel used by the two-factor request builders.
     */
    @SerializedName("two_fa_channel")
    private CreateSendVerificationCodeInput.VerificationChannel twoFaChannel;
    @SerializedName("two_fa_code")
    private String twoFaCode;
    @SerializedName("verification_code")
    private String verificationCode;

    public EmailVerificationRequest(String email, CreateSendVerificationCodeInput.VerificationChannel twoFaChannel, String twoFaCode, String verificationCode) {
        this.email = email;
        this.twoFaChannel = twoFaChannel;
        this.twoFaCode = twoFaCode;
        this.verificationCode = verificationCode;
    }
}
