/*
 * Holds a total BTC value read from JSON as a string.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class BtcBalance {

    @SerializedName("total_btc")
    private String totalBtc;

    public String getTotalBtc() {
        return totalBtc;
    }
}
