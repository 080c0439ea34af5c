/*
 * Builds the request body that pairs an email and its verification code with a second-factor
 * channel and code, for Gson to serialize. Values are set on EmailTwoFaVerifyRequestBuilder and
 * copied once by the private constructor. The class has no getters.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * The fields are package-private, so other classes in com.jaltano.model can read or change them
 * after build.
 */
public class EmailTwoFaVerifyRequest {
    /**
     * Reuses LoginRequest.TwoFaChannel, so Gson writes the constant name, such as EMAIL, SMS or
     * GA.
     */
    @SerializedName("two_fa_channel")
    LoginRequest.TwoFaChannel twoFaChannel;
    @SerializedName("two_fa_code")
    String twoFaCode;
    @SerializedName("email")
    String email;
    @SerializedName("verification_code")
    String verificationCode;

    private EmailTwoFaVerifyRequest(EmailTwoFaVerifyRequestBuilder builder) {
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
        email = builder.email;
        verificationCode = builder.verificationCode;
    }


    /**
     * Setters chain by returning this. Fields left unset stay null, and Gson leaves null fields
     * out of the JSON unless its instance was built with serializeNulls.
     */
    public static final class EmailTwoFaVerifyRequestBuilder {
        LoginRequest.TwoFaChannel twoFaChannel;
        String twoFaCode;
        String email;
        String verificationCode;

        public EmailTwoFaVerifyRequestBuilder setTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public EmailTwoFaVerifyRequestBuilder setTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        public EmailTwoFaVerifyRequestBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public EmailTwoFaVerifyRequestBuilder setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
            return this;
        }

        public EmailTwoFaVerifyRequest build() {
            return new EmailTwoFaVerifyRequest(this);
        }
    }
}
