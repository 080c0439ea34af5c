/*
 * Request body asking for a verification code to be sent, built through the nested builder and
 * serialized by Gson. channel picks SMS or EMAIL, and type names the action the code is for. Which
 * of email, nationCode and mobile must be filled depends on the channel, and nothing here checks
 * it.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class CreateSendVerificationCodeInput {
    @SerializedName("channel")
    private VerificationChannel channel;

    @SerializedName("type")
    private VerificationCodeType type;

    @SerializedName("email")
    private String email;

    @SerializedName("nation_code")
    private String nationCode;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("token")
    private String token;

    private CreateSendVerificationCodeInput(CreateSendVerificationCodeInputBuilder builder) {
        channel = builder.channel;
        type = builder.type;
        email = builder.email;
        nationCode = builder.nationCode;
        mobile = builder.mobile;
        token = builder.token;
    }

    @Override
    public String toString() {
        // Prints every field, including email, mobile and token, so the output carries personal
        // data.
        return "\n"
                + "class CreateSendVerificationCodeInput {\n"
                + "  channel: " + channel + "\n"
                + "  type: " + type + "\n"
                + "  email: " + email + "\n"
                + "  nationCode: " + nationCode + "\n"
                + "  mobile: " + mobile + "\n"
                + "  token: " + token + "\n"
                + "}\n";
    }

    public static final class CreateSendVerificationCodeInputBuilder {
        private VerificationChannel channel;
        private VerificationCodeType type;
        private String email;
        private String nationCode;
        private String mobile;
        private String token;

        public CreateSendVerificationCodeInputBuilder withChannel(VerificationChannel channel) {
            this.channel = channel;
            return this;
        }

        public CreateSendVerificationCodeInputBuilder withType(VerificationCodeType type) {
            this.type = type;
            return this;
        }

        public CreateSendVerificationCodeInputBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public CreateSendVerificationCodeInputBuilder withNationCode(String nationCode) {
            this.nationCode = nationCode;
            return this;
        }

        public CreateSendVerificationCodeInputBuilder withMobile(String mobile) {
            this.mobile = mobile;
            return this;
        }

        public CreateSendVerificationCodeInputBuilder withToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Builds a new input from the current values; nothing is validated, so a null channel or
         * type is passed on as is.
         */
        public CreateSendVerificationCodeInput build() {
            return new CreateSendVerificationCodeInput(this);
        }
    }

    /**
     * The constants are lowercase because Gson writes an enum by its constant name by default, so
     * these names are the exact strings sent as the type value; renaming one changes the request.
     */
    public enum VerificationCodeType {
        register,
        login,
        bind_email,
        bind_mobile,
        rebind_email,
        rebind_mobile,
        rebind_mobile_new,
        rebind_email_new,
        reset_password,
        modify_password,
        set_pin,
        modify_pin,
        add_api_token,
        add_white_address,
        set_otp,
        withdrawal,
        add_otc_payment,
        modify_otc_payment,
        unusual_verification,
        visa_sell_coin
    }

    /**
     * Written as "SMS" or "EMAIL" under the channel key.
     */
    public enum VerificationChannel {
        SMS, EMAIL,
    }
}
