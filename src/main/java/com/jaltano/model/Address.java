/*
 * Carries one address record parsed by Gson: chain, id, insertion time, the address value, an
 * optional memo and the gateway name. Only memo, value and gateway name have getters, but toString
 * prints every field.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Address {

    @SerializedName("chain")
    private String chain;

    @SerializedName("id")
    private String id;

    @SerializedName("inserted_at")
    private Date insertedAt;

    @SerializedName("memo")
    private String memo;

    @SerializedName("value")
    private String value;

    @SerializedName("gateway_name")
    private String gatewayName;


    public String getMemo() {
        return memo;
    }

    public String getValue() {
        return value;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    /**
     * Prints one field per line, including chain, id and insertion time, which are not otherwise
     * readable from outside.
     */
    @Override
    public String toString() {
        return "class Address {\n" +
                "  chain: " + chain + "\n" +
                "  id: " + id + "\n" +
                "  inserted_at: " + insertedAt + "\n" +
                "  memo: " + memo + "\n" +
                "  value: " + value + "\n" +
                "  gateway_name: " + gatewayName + "\n" +
                "}\n";
    }
}
