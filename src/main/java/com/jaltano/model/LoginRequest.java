/*
 * Login request body built with LoginRequestBuilder. It holds fields for identity and nation code,
 * a plain and an encrypted password, a second-factor channel and code, and an unusual-verification
 * token. Each value is copied once from the builder by the private constructor. The class has no
 * getters, so Gson serialization is the only reader, and any field that was never set stays null.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginRequest implements Serializable {
    @SerializedName("two_fa_channel")
    private TwoFaChannel twoFaChannel;
    @SerializedName("two_fa_code")
    private String twoFaCode;
    @SerializedName("nation_code")
    private String nationCode;
    @SerializedName("identity")
    private String identity;
    /**
     * password and encrypted_password are independent keys, and the builder does not stop both
     * from being set, so the caller decides which one to fill.
     */
    @SerializedName("password")
    private String password;
    @SerializedName("encrypted_password")
    private String encryptedPassword;
    @SerializedName("unusual_verification_token")
    private String unusualVerificationToken;

    private LoginRequest(LoginRequestBuilder builder) {
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
        nationCode = builder.nationCode;
        identity = builder.identity;
        password = builder.password;
        encryptedPassword = builder.encryptedPassword;
        unusualVerificationToken = builder.unusualVerificationToken;
    }

    /**
     * Also the channel type of EmailTwoFaVerifyRequest and MobileTwoFaVerifyRequest, so renaming
     * or removing a constant changes what those requests send as well.
     */
    public enum TwoFaChannel {
        EMAIL, SMS, GA
    }

    /**
     * Setters return this for chaining. build can be called repeatedly, and each call copies the
     * current values into a new LoginRequest.
     */
    public static final class LoginRequestBuilder {
        private TwoFaChannel twoFaChannel;
        private String twoFaCode;
        private String nationCode;
        private String identity;
        private String password;
        private String encryptedPassword;
        private String unusualVerificationToken;

        public LoginRequestBuilder setTwoFaChannel(TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public LoginRequestBuilder setTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        public LoginRequestBuilder setNationCode(String nationCode) {
            this.nationCode = nationCode;
            return this;
        }

        public LoginRequestBuilder setIdentity(String identity) {
            this.identity = identity;
            return this;
        }

        public LoginRequestBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public LoginRequestBuilder setEncryptedPassword(String encryptedPassword) {
            this.encryptedPassword = encryptedPassword;
            return this;
        }

        public LoginRequestBuilder setUnusualVerificationToken(String unusualVerificationToken) {
            this.unusualVerificationToken = unusualVerificationToken;
            return this;
        }

        public LoginRequest build() {
            return new LoginRequest(this);
        }
    }
}
