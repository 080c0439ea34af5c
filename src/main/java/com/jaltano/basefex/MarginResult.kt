/*
 * Margin response carrying leverage, margin and liquidation price as strings, all declared
 * non-null.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class MarginResult(
    @SerializedName("leverage") val leverage: String,
    @SerializedName("margin") val margin: String,
    @SerializedName("liquidatePrice") val liquidatePrice: String
)
