/*
 * Request body for checking a verification code, built through the nested builder and serialized
 * by Gson. type names the scene the code belongs to, with the email, or the nation code and
 * mobile, set beside it.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class VerifyCodeInput {
    @SerializedName("type")
    private VerifyCodeScene type;

    @SerializedName("email")
    private String email;

    @SerializedName("nation_code")
    private String nationCode;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("code")
    private String code;

    private VerifyCodeInput(VerifyCodeInputBuilder builder) {
        type = builder.type;
        email = builder.email;
        nationCode = builder.nationCode;
        mobile = builder.mobile;
        code = builder.code;
    }

    /**
     * Gson writes these lowercase constants by name, so they are the exact type strings sent. This
     * set differs from the send-code type enum; for example, it has modify_otp.
     */
    public enum VerifyCodeScene {
        register,
        rebind_email,
        rebind_mobile,
        modify_otp,
        reset_password
    }

    public static final class VerifyCodeInputBuilder {
        private VerifyCodeScene type;
        private String email;
        private String nationCode;
        private String mobile;
        private String code;

        public VerifyCodeInputBuilder withType(VerifyCodeScene type) {
            this.type = type;
            return this;
        }

        public VerifyCodeInputBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public VerifyCodeInputBuilder withNationCode(String nationCode) {
            this.nationCode = nationCode;
            return this;
        }

        public VerifyCodeInputBuilder withMobile(String mobile) {
            this.mobile = mobile;
            return this;
        }

        public VerifyCodeInputBuilder withCode(String code) {
            this.code = code;
            return this;
        }

        /**
         * Returns a new instance on each call; unset fields stay null.
         */
        public VerifyCodeInput build() {
            return new VerifyCodeInput(this);
        }
    }
}
