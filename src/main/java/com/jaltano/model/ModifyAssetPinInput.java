/*
 * Request body for changing the asset PIN, built through the nested builder and serialized by
 * Gson. It carries plain and encrypted forms of both the old and the new PIN, together with a
 * two-factor channel and code. The builder sets each of these independently, and nothing here
 * checks which ones are filled.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class ModifyAssetPinInput {
    @SerializedName("two_fa_channel")
    private LoginRequest.TwoFaChannel twoFaChannel;

    @SerializedName("two_fa_code")
    private String twoFaCode;

    @SerializedName("old_asset_pin")
    private String oldAssetPin;

    @SerializedName("asset_pin")
    private String assetPin;

    @SerializedName("encrypted_asset_pin")
    private String encryptedAssetPin;

    @SerializedName("encrypted_old_asset_pin")
    private String encryptedOldAssetPin;

    /**
     * The builder declares its fields in a different order, but every value is copied by name, so
     * the mapping is one to one.
     */
    private ModifyAssetPinInput(ModifyAssetPinInputBuilder builder) {
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
        oldAssetPin = builder.oldAssetPin;
        assetPin = builder.assetPin;
        encryptedAssetPin = builder.encryptedAssetPin;
        encryptedOldAssetPin = builder.encryptedOldAssetPin;
    }

    /**
     * Each with-method overwrites one field and returns this; values never set stay null and are
     * left out of the JSON under Gson's default settings.
     */
    public static final class ModifyAssetPinInputBuilder {
        private LoginRequest.TwoFaChannel twoFaChannel;
        private String twoFaCode;
        private String oldAssetPin;
        private String assetPin;
        private String encryptedAssetPin;
        private String encryptedOldAssetPin;

        public ModifyAssetPinInputBuilder withOldAssetPin(String oldAssetPin) {
            this.oldAssetPin = oldAssetPin;
            return this;
        }

        public ModifyAssetPinInputBuilder withEncryptedOldAssetPin(String encryptedOldAssetPin) {
            this.encryptedOldAssetPin = encryptedOldAssetPin;
            return this;
        }

        public ModifyAssetPinInputBuilder withTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public ModifyAssetPinInputBuilder withAssetPin(String assetPin) {
            this.assetPin = assetPin;
            return this;
        }

        public ModifyAssetPinInputBuilder withTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        public ModifyAssetPinInputBuilder withEncryptedAssetPin(String encryptedAssetPin) {
            this.encryptedAssetPin = encryptedAssetPin;
            return this;
        }

        /**
         * Returns a new instance on every call, so one builder can produce several requests.
         */
        public ModifyAssetPinInput build() {
            return new ModifyAssetPinInput(this);
        }
    }
}
