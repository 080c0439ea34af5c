/*
 * Carries one trade as Gson reads it from JSON, keyed by @SerializedName, with price, size and
 * money amounts kept as strings.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only id, symbol, price, size, side and currency are non-null. Six nullable properties default to
 * null, while pnl is nullable but has no default, so Kotlin callers must pass it.
 */
data class Trade(
    @SerializedName("id")
    val id: String,

    @SerializedName("symbol")
    val symbol: String,

    @SerializedName("price")
    val price: String,

    @SerializedName("size")
    val size: String,

    @SerializedName("side")
    val side: String,

    @SerializedName("matchedAt")
    val matchedAt: Long? = null,

    @SerializedName("ts")
    val ts: Long? = null,

    @SerializedName("fee")
    val fee: String? = null,

    @SerializedName("feeRate")
    val feeRate: String? = null,

    @SerializedName("notional")
    val notional: String? = null,

    @SerializedName("orderId")
    val orderId: String? = null,

    @SerializedName("currency")
    val currency: String,

    @SerializedName("pnl")
    val pnl: String?
): Serializable{

}
