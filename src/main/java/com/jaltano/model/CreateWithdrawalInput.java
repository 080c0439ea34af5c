/*
 * Request body for withdrawing an asset to an external address or to a SPOT or FUNDING account,
 * assembled with the nested builder. The builder collects values in any order, and build copies
 * them into a new instance that Gson serializes under the annotated keys. Both a plain assetPin
 * and an encryptedAssetPin can be carried, beside a two-factor channel and code; nothing here
 * checks which combination is set.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class CreateWithdrawalInput {
    @SerializedName("asset_uuid")
    private String assetUuid;

    @SerializedName("target_address")
    private String targetAddress;

    @SerializedName("target_account")
    private WithdrawalAccountType targetAccount;

    @SerializedName("amount")
    private String amount;

    @SerializedName("asset_pin")
    private String assetPin;

    /**
     * Uses LoginRequest.TwoFaChannel, the same channel type as the other two-factor request
     * bodies.
     */
    @SerializedName("two_fa_channel")
    private LoginRequest.TwoFaChannel twoFaChannel;

    @SerializedName("two_fa_code")
    private String twoFaCode;

    @SerializedName("memo")
    private String memo;

    @SerializedName("note")
    private String note;

    @SerializedName("gateway_name")
    private String gatewayName;

    @SerializedName("encrypted_asset_pin")
    private String encryptedAssetPin;

    @SerializedName("guid")
    private String guid;

    /**
     * A primitive boolean, so it is always serialized, as false when withIsPreCreation was never
     * called, unlike the object fields, which stay null.
     */
    @SerializedName("is_pre_creation")
    private boolean isPreCreation;

    /**
     * Plain field copy, so with-calls made on the builder after build do not affect this instance.
     */
    private CreateWithdrawalInput(CreateWithdrawalInputBuilder builder) {
        assetUuid = builder.assetUuid;
        targetAddress = builder.targetAddress;
        targetAccount = builder.targetAccount;
        amount = builder.amount;
        assetPin = builder.assetPin;
        twoFaChannel = builder.twoFaChannel;
        twoFaCode = builder.twoFaCode;
        memo = builder.memo;
        note = builder.note;
        gatewayName = builder.gatewayName;
        encryptedAssetPin = builder.encryptedAssetPin;
        guid = builder.guid;
        isPreCreation = builder.isPreCreation;
    }

    /**
     * Serialized by name as "SPOT" or "FUNDING" under target_account.
     */
    public enum WithdrawalAccountType {
        SPOT,
        FUNDING,
    }

    /**
     * Fields mirror the outer class one to one; each with-method overwrites the previous value and
     * returns this so that calls chain.
     */
    public static final class CreateWithdrawalInputBuilder {
        private String assetUuid;
        private String targetAddress;
        private WithdrawalAccountType targetAccount;
        private String amount;
        private String assetPin;
        private String encryptedAssetPin;
        private LoginRequest.TwoFaChannel twoFaChannel;
        private String twoFaCode;
        private String memo;
        private String note;
        private String gatewayName;
        private String guid;
        /**
         * Stays false until withIsPreCreation is called.
         */
        private boolean isPreCreation;

        /**
         * Every object field starts as null, and isPreCreation starts as false.
         */
        public CreateWithdrawalInputBuilder() {
            // ignore
        }

        public CreateWithdrawalInputBuilder withAssetUuid(String assetUuid) {
            this.assetUuid = assetUuid;
            return this;
        }

        public CreateWithdrawalInputBuilder withTargetAddress(String targetAddress) {
            this.targetAddress = targetAddress;
            return this;
        }

        public CreateWithdrawalInputBuilder withTargetAccount(WithdrawalAccountType targetAccount) {
            this.targetAccount = targetAccount;
            return this;
        }

        public CreateWithdrawalInputBuilder withAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public CreateWithdrawalInputBuilder withAssetPin(String assetPin) {
            this.assetPin = assetPin;
            return this;
        }

        public CreateWithdrawalInputBuilder withTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
            this.twoFaChannel = twoFaChannel;
            return this;
        }

        public CreateWithdrawalInputBuilder withTwoFaCode(String twoFaCode) {
            this.twoFaCode = twoFaCode;
            return this;
        }

        public CreateWithdrawalInputBuilder withMemo(String memo) {
            this.memo = memo;
            return this;
        }

        public CreateWithdrawalInputBuilder withNote(String note) {
            this.note = note;
            return this;
        }

        public CreateWithdrawalInputBuilder withGatewayName(String gatewayName) {
            this.gatewayName = gatewayName;
            return this;
        }

        public CreateWithdrawalInputBuilder withEncryptedAssetPin(String encryptedAssetPin) {
            this.encryptedAssetPin = encryptedAssetPin;
            return this;
        }

        /**
         * guid is passed through unchanged; nothing here generates or checks it.
         */
        public CreateWithdrawalInputBuilder withGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public CreateWithdrawalInputBuilder withIsPreCreation(boolean isPreCreation) {
            this.isPreCreation = isPreCreation;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a separate instance holding the values set
         * at that time.
         */
        public CreateWithdrawalInput build() {
            return new CreateWithdrawalInput(this);
        }
    }
}
