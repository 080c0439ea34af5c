/*
 * Serves as both the request and the response body of getProfitEstimation in Services.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * The caller fills symbol, side, size and by; price, pnl and pnlRate default to null, and pnlRate
 * uses the hyphenated JSON key.
 */
data class ProfitEstimation(
        @SerializedName("symbol")
        val symbol: String,
        @SerializedName("side")
        val side: String,
        @SerializedName("size")
        val size: String,

        @SerializedName("by")
        val by: String,

        @SerializedName("price")
        val price: String? = null,
        @SerializedName("pnl")
        val pnl: String? = null,
        @SerializedName("pnl-rate")
        val pnlRate: String? = null
)
