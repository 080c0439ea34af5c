/*
 * Margin request for one symbol: leverage and margin default to null so either may be left out,
 * while isCross must always be given.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class MarginInput(
    @SerializedName("symbol") val symbol: String,
    @SerializedName("leverage") val leverage: String? = null,
    @SerializedName("isCross") val isCross: Boolean,
    @SerializedName("margin") val margin: String? = null
)
