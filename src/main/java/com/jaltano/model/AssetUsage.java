/*
 * Holds two BTC-denominated amounts, total and used, read from JSON as strings so the decimal text
 * is kept exactly as sent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AssetUsage {

    @SerializedName("total_in_btc")
    private String totalInBtc;

    @SerializedName("used_in_btc")
    private String usedInBtc;

    public String getTotalInBtc() {
        return totalInBtc;
    }

    public String getUsedInBtc() {
        return usedInBtc;
    }

}
