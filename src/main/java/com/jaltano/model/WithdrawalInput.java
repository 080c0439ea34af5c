/*
 * Request body for a withdrawal to an address. It carries the asset, the address, an optional tag
 * and memo, a PIN, a gateway name and a two-factor channel and code, and it is assembled through
 * the nested builder and serialized by Gson.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class WithdrawalInput {
    @SerializedName("asset_uuid")
    private String assetUuid;

    /**
     * tag and memo are separate keys; nothing here requires either one or keeps them in step.
     */
    @SerializedName("tag")
    private String tag;

    @SerializedName("memo")
    private String memo;

    @SerializedName("address")
    private String address;

    /**
     * Goes out under the key pin as a plain string, unlike the encrypted_asset_pin used by
     * CreateWithdrawalInput.
     */
    @SerializedName("pin")
    private String pin;

    @SerializedName("gateway_name")
    private String gatewayName;

    @SerializedName("two_fa_channel")
    private LoginRequest.TwoFaChannel twoFaChannel;

    @SerializedName("two_fa_code")
    private String twoFaCode;

    /**
     * Copies each builder value by reference; because the with-methods replace fields rather than
     * mutate shared objects, reusing the builder after build does not change this instance.
     */
    private WithdrawalInput(WithdrawalInputBuilder builder) {
        assetUuid = builder.assetUuid;
        tag = builder.tag;
        memo = builder.memo;
        address = builder.address;
        pin = builder.pin;
        gatewayName = builder.gatewayName;
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
    }

    /**
     * Each with-method overwrites one field and returns this so that calls chain; none of them
     * validates its value.
     */
    public static final class WithdrawalInputBuilder {
        private String assetUuid;
        private String tag;
        private String memo;
        private String address;
        private String pin;
        private String gatewayName;
        private LoginRequest.TwoFaChannel twoFaChannel;
        private String twoFaCode;

        public WithdrawalInputBuilder withAssetUuid(String assetUuid) {
            this.assetUuid = assetUuid;
            return this;
        }

        public WithdrawalInputBuilder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public WithdrawalInputBuilder withMemo(String memo) {
            this.memo = memo;
            return this;
        }

        public WithdrawalInputBuilder withAddress(String address) {
            this.address = address;
            return this;
        }

        public WithdrawalInputBuilder withPin(String pin) {
            this.pin = pin;
            return this;
        }

        public WithdrawalInputBuilder withGatewayName(String gatewayName) {
            this.gatewayName = gatewayName;
            return this;
        }

        public WithdrawalInputBuilder withTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public WithdrawalInputBuilder withTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        /**
         * Fields never set stay null, and Gson's default settings omit them from the JSON.
         */
        public WithdrawalInput build() {
            return new WithdrawalInput(this);
        }
    }
}
