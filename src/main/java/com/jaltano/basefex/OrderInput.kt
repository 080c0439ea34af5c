/*
 * Describes an order request whose fields Gson maps to JSON keys. Size, symbol, type and side are
 * required strings, while price, a trigger condition and stop/loss settings may be null.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * Size and price are carried as strings rather than numbers, and reduceOnly is the only flag and
 * is non-null.
 */
data class OrderInput(
        @SerializedName("size") val size: String,
        @SerializedName("symbol") val symbol: String,
        @SerializedName("type") val type: String,
        @SerializedName("side") val side: String,
        @SerializedName("price") val price: String?,
        @SerializedName("reduceOnly") val reduceOnly: Boolean,
        @SerializedName("conditional") val conditional: Conditional?,
        @SerializedName("profitConfig") val profitConfig: ProfitConfig?,
        @SerializedName("profit") val profit: ProfitConfigV2? = null) {

    /**
     * Trigger condition whose type falls back to "REACH" when a Kotlin caller omits it, while
     * price and priceType must always be given.
     */
    data class Conditional(
            @SerializedName("type") val type: String? = "REACH",
            @SerializedName("price") val price: String,
            @SerializedName("priceType") val priceType: String)

    /**
     * Each stop or loss value has its own price-type and type strings, all nullable, so either
     * side can be left unset.
     */
    data class ProfitConfig(
            @SerializedName("symbol") val symbol: String,
            @SerializedName("stop") val stop: String?,
            @SerializedName("stopPriceType") val stopPriceType: String?,
            @SerializedName("stopType") val stopType: String?,
            @SerializedName("loss") val loss: String?,
            @SerializedName("lossPriceType") val lossPriceType: String?,
            @SerializedName("lossType") val lossType: String?)


}
