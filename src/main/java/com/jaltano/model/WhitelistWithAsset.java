/*
 * Groups the whitelisted addresses of one asset, read by Gson from "asset" and "addresses".
 * toString nests the asset's and each address's own toString, because concatenating a List prints
 * its items between brackets.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WhitelistWithAsset {
    @SerializedName("asset")
    private WalletAsset asset;
    @SerializedName("addresses")
    private List<WhitelistAddress> addresses;

    public List<WhitelistAddress> getAddresses() {
        return addresses;
    }

    @Override
    public String toString() {
        return "\n" +
                "class WhitelistWithAsset {\n" +
                "  asset: " + asset + "\n" +
                "  whitelistAddresses: " + addresses + "\n" +
                "}\n";
    }
}
