/*
 * Request body pairing a verification code with its channel and code type, set once by the
 * constructor and serialized by Gson; the two enum types come from LoginRequest and
 * CreateSendVerificationCodeInput.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class VerificationRequest {
    @SerializedName("channel")
    private LoginRequest.TwoFaChannel channel;
    @SerializedName("code")
    private String code;
    @SerializedName("type")
    private CreateSendVerificationCodeInput.VerificationCodeType type;

    public VerificationRequest(LoginRequest.TwoFaChannel channel, String code, CreateSendVerificationCodeInput.VerificationCodeType type) {
        this.channel = channel;
        this.code = code;
        this.type = type;
    }
}
