/*
 * Gson-mapped stop and loss profit values for a symbol, each held as a string.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class StopLossProfit(
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("stopProfit")
    val stopProfit: String,
    @SerializedName("lossProfit")
    val lossProfit: String
)
