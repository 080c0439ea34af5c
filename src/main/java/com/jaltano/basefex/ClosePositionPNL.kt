/*
 * Pairs a symbol with its pnl value, and both are kept as strings from JSON.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class ClosePositionPNL(
        @SerializedName("symbol") val symbol: String,
        @SerializedName("pnl") val pnl: String
)
