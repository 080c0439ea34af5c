/*
 * One whitelisted address as Gson reads it, with its asset uuid, tag, memo, gateway name and
 * creation time. It implements Serializable, so it can be passed on in serialized form. Only id,
 * tag, address and memo have getters, while toString prints all eight fields.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class WhitelistAddress implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("customer_id")
    private String customerId;
    @SerializedName("asset_uuid")
    private String assetUuid;
    @SerializedName("tag")
    private String tag;
    @SerializedName("address")
    private String address;
    @SerializedName("memo")
    private String memo;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("gateway_name")
    private String gatewayName;

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getAddress() {
        return address;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // Prints each field on its own line; createdAt goes through Date.toString, so its text
        // depends on the default time zone.
        return "\n" +
                "class WhitelistAddress {\n" +
                "  id: " + id + "\n" +
                "  customerId: " + customerId + "\n" +
                "  assetUuid: " + assetUuid + "\n" +
                "  tag: " + tag + "\n" +
                "  address: " + address + "\n" +
                "  memo: " + memo + "\n" +
                "  createdAt: " + createdAt + "\n" +
                "  gatewayName: " + gatewayName + "\n" +
                "}\n";
    }
}
