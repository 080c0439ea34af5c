/*
 * Gson-mapped symbol with its stop and loss values, each held as a string.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class StopLossProfitInput(
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("stop")
    val stop: String,
    @SerializedName("loss")
    val loss: String
)
