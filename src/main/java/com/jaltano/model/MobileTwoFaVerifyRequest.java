/*
 * Values are gathered on MobileTwoFaVerifyRequestBuilder and copied once by the private
 * constructor. The request has no getters or setters of its own, so outside the package its
 * content leaves only through Gson serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Mobile counterpart of EmailTwoFaVerifyRequest, with nation_code and mobile in place of email.
 * The fields are package-private, so classes in com.jaltano.model can change them after build.
 */
public class MobileTwoFaVerifyRequest {
    /**
     * Typed as LoginRequest.TwoFaChannel, so Gson writes it by constant name as EMAIL, SMS or GA.
     */
    @SerializedName("two_fa_channel")
    LoginRequest.TwoFaChannel twoFaChannel;
    @SerializedName("two_fa_code")
    String twoFaCode;
    /**
     * nation_code and mobile are sent as separate keys, and nothing here joins them or checks
     * their format.
     */
    @SerializedName("nation_code")
    String nationCode;
    @SerializedName("mobile")
    String mobile;
    @SerializedName("verification_code")
    String verificationCode;

    private MobileTwoFaVerifyRequest(MobileTwoFaVerifyRequestBuilder builder) {
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
        nationCode = builder.nationCode;
        mobile = builder.mobile;
        verificationCode = builder.verificationCode;
    }

    /**
     * The builder's fields are package-private too. Setters chain by returning this, and any
     * setter not called leaves its value null in the built request.
     */
    public static final class MobileTwoFaVerifyRequestBuilder {
        LoginRequest.TwoFaChannel twoFaChannel;
        String twoFaCode;
        String nationCode;
        String mobile;
        String verificationCode;

        public MobileTwoFaVerifyRequestBuilder setTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public MobileTwoFaVerifyRequestBuilder setTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        public MobileTwoFaVerifyRequestBuilder setNationCode(String nationCode) {
            this.nationCode = nationCode;
            return this;
        }

        public MobileTwoFaVerifyRequestBuilder setMobile(String mobile) {
            this.mobile = mobile;
            return this;
        }

        public MobileTwoFaVerifyRequestBuilder setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
            return this;
        }

        /**
         * Each call makes a fresh request from the builder's current values, so one builder can
         * produce several requests.
         */
        public MobileTwoFaVerifyRequest build() {
            return new MobileTwoFaVerifyRequest(this);
        }
    }
}
