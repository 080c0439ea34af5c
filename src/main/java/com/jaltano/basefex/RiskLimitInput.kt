/*
 * Request body that changeRiskLimit sends for a symbol's notional value.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class RiskLimitInput(
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("notional")
    val notional: String
)
