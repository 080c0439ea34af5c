package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A withdrawal address about to be added to the whitelist: what the add-address screen collects
 * and hands to the two-factor dialog, which submits it.
 */
public class WithdrawAddress implements Serializable {
    @SerializedName("asset_uuid")
    private final String assetUuid;
    @SerializedName("address")
    private final String address;
    @SerializedName("memo")
    private final String memo;
    @SerializedName("tag")
    private final String tag;
    @SerializedName("gateway_name")
    private final String gatewayName;

    public WithdrawAddress(String assetUuid, String address, String memo, String tag, String gatewayName) {
        this.assetUuid = assetUuid;
        this.address = address;
        this.memo = memo;
        this.tag = tag;
        this.gatewayName = gatewayName;
    }

    public String getAssetUuid() {
        return assetUuid;
    }

    public String getAddress() {
        return address;
    }

    public String getMemo() {
        return memo;
    }

    public String getTag() {
        return tag;
    }

    public String getGatewayName() {
        return gatewayName;
    }
}
