/*
 * Request body for a withdrawal address: the asset's UUID, the address value, an address memo and
 * the gateway name, each copied once from WithdrawalAddressBuilder. The built object has no
 * getters or setters, so its values are fixed after build and are read only through Gson
 * serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class WithdrawalAddress {
    @SerializedName("asset_uuid")
    private String assetUuid;
    @SerializedName("address_value")
    private String addressValue;
    /**
     * Stays null when setAddressMemo is not called, and Gson then leaves address_memo out of the
     * JSON unless serializeNulls is enabled.
     */
    @SerializedName("address_memo")
    private String addressMemo;
    @SerializedName("gateway_name")
    private String gatewayName;

    private WithdrawalAddress(WithdrawalAddressBuilder builder) {
        assetUuid = builder.assetUuid;
        addressValue = builder.addressValue;
        addressMemo = builder.addressMemo;
        gatewayName = builder.gatewayName;
    }

    /**
     * Setters chain by returning this, and nothing enforces that the asset UUID or the address
     * value is set before build.
     */
    public static final class WithdrawalAddressBuilder {
        private String assetUuid;
        private String addressValue;
        private String addressMemo;
        private String gatewayName;

        public WithdrawalAddressBuilder setAssetUuid(String assetUuid) {
            this.assetUuid = assetUuid;
            return this;
        }

        public WithdrawalAddressBuilder setAddressValue(String addressValue) {
            this.addressValue = addressValue;
            return this;
        }

        public WithdrawalAddressBuilder setAddressMemo(String addressMemo) {
            this.addressMemo = addressMemo;
            return this;
        }

        public WithdrawalAddressBuilder setGatewayName(String gatewayName) {
            this.gatewayName = gatewayName;
            return this;
        }

        public WithdrawalAddress build() {
            return new WithdrawalAddress(this);
        }
    }
}
