/*
 * Request body for creating an account, built with the nested builder and serialized by Gson.
 * registerType selects EMAIL or MOBILE, and the contact fields, a plain or encrypted password, an
 * optional invitation code and a verification token are set beside it. No check here ties the
 * contact fields to the chosen type.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class RegisterInput {
    @SerializedName("register_type")
    private RegisterType registerType;

    @SerializedName("email")
    private String email;

    @SerializedName("nation_code")
    private String nationCode;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("verification_code")
    private String verificationCode;

    @SerializedName("password")
    private String password;

    @SerializedName("locale")
    private String locale;

    @SerializedName("invitation_code")
    private String invitationCode;

    @SerializedName("verification_token")
    private String verificationToken;

    @SerializedName("encrypted_password")
    private String encryptedPassword;

    /**
     * No builder method sets verificationCode or locale, so both are null in every instance and do
     * not appear in the JSON under Gson's default settings.
     */
    private RegisterInput(RegisterInputBuilder builder) {
        registerType = builder.registerType;
        email = builder.email;
        nationCode = builder.nationCode;
        mobile = builder.mobile;
        verificationCode = builder.verificationCode;
        password = builder.password;
        locale = builder.locale;
        invitationCode = builder.invitationCode;
        verificationToken = builder.verificationToken;
        encryptedPassword = builder.encryptedPassword;
    }

    /**
     * with-methods chain by returning this and overwrite any earlier value; the order of the
     * builder's fields does not matter, because build copies them by name.
     */
    public static final class RegisterInputBuilder {
        private RegisterType registerType;
        private String email;
        private String nationCode;
        private String mobile;
        private String verificationCode;
        private String password;
        private String encryptedPassword;
        private String locale;
        private String invitationCode;
        private String verificationToken;

        public RegisterInputBuilder withRegisterType(RegisterType registerType) {
            this.registerType = registerType;
            return this;
        }

        public RegisterInputBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public RegisterInputBuilder withNationCode(String nationCode) {
            this.nationCode = nationCode;
            return this;
        }

        public RegisterInputBuilder withMobile(String mobile) {
            this.mobile = mobile;
            return this;
        }

        /**
         * password and encryptedPassword are independent fields; setting one does not clear the
         * other, so both can be sent together.
         */
        public RegisterInputBuilder withPassword(String password) {
            this.password = password;
            return this;
        }

        public RegisterInputBuilder withEncryptedPassword(String encryptedPassword) {
            this.encryptedPassword = encryptedPassword;
            return this;
        }

        public RegisterInputBuilder withInvitationCode(String invitationCode) {
            this.invitationCode = invitationCode;
            return this;
        }

        public RegisterInputBuilder withVerificationToken(String verificationToken) {
            this.verificationToken = verificationToken;
            return this;
        }

        /**
         * Returns a fresh instance on each call.
         */
        public RegisterInput build() {
            return new RegisterInput(this);
        }
    }

    /**
     * Serialized by constant name, so register_type is "EMAIL" or "MOBILE".
     */
    public enum RegisterType {
        EMAIL, MOBILE,
    }
}
