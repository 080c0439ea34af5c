/*
 * Maker and taker fee rates read as float, so a rate such as 0.001 is held as the nearest float
 * value, and a missing key reads as 0.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class FeeRate {
    @SerializedName("maker_fee_rate")
    private float makerFeeRate;
    @SerializedName("taker_fee_rate")
    private float takerFeeRate;

    public float getMakerFeeRate() {
        return makerFeeRate;
    }

    public float getTakerFeeRate() {
        return takerFeeRate;
    }
}
