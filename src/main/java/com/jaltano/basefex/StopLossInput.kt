/*
 * Holds stop and loss order settings for one symbol as Gson-mapped fields, with every price kept
 * as a string and the limit prices and protection level nullable.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from the property names, such as stopOrderPrice read from
 * profitPriceLimitOrder, so renaming a key alters the wire format.
 */
data class StopLossInput(
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("stop")
    val stopPrice: String,
    @SerializedName("loss")
    val lossPrice: String,
    @SerializedName("stopType")
    val stopType: String,
    @SerializedName("lossType")
    val lossType: String,
    @SerializedName("stopPriceType")
    val stopPriceType: String,
    @SerializedName("lossPriceType")
    val lossPriceType: String,
    @SerializedName("profitPriceLimitOrder")
    val stopOrderPrice: String?,
    @SerializedName("lossPriceLimitOrder")
    val lossOrderPrice: String?,
    @SerializedName("protectionLevel")
    val protectionLevel: Int?
)
