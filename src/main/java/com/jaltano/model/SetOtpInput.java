/*
 * Request body holding an OTP secret and otp_code together with a two-factor channel and code,
 * assembled through the nested builder and then serialized by Gson.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class SetOtpInput {
    @SerializedName("two_fa_channel")
    private LoginRequest.TwoFaChannel twoFaChannel;

    @SerializedName("two_fa_code")
    private String twoFaCode;

    /**
     * secret and otpCode are plain strings; nothing here formats or checks them.
     */
    @SerializedName("secret")
    private String secret;

    @SerializedName("otp_code")
    private String otpCode;

    private SetOtpInput(SetOtpInputBuilder builder) {
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
        secret = builder.secret;
        otpCode = builder.otpCode;
    }

    /**
     * Every with-method sets one field and returns this; values left unset stay null, and build
     * copies the current values into a new instance each time it is called.
     */
    public static final class SetOtpInputBuilder {
        private LoginRequest.TwoFaChannel twoFaChannel;
        private String twoFaCode;
        private String secret;
        private String otpCode;

        public SetOtpInputBuilder withTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public SetOtpInputBuilder withTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        public SetOtpInputBuilder withSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public SetOtpInputBuilder withOtpCode(String otpCode) {
            this.otpCode = otpCode;
            return this;
        }

        public SetOtpInput build() {
            return new SetOtpInput(this);
        }
    }
}
