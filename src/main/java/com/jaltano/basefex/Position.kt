/*
 * Holds one trading position as read from JSON by Gson, with each property bound to the key named
 * in its @SerializedName. Prices, sizes, rates and PnL values all arrive as strings, so callers
 * must parse them before doing any arithmetic.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Position(
    @SerializedName("id")
    val id: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("isCross")
    val isCross: Boolean,
    @SerializedName("marginRate")
    val marginRate: String,
    @SerializedName("feeRateTaker")
    val feeRateTaker: String,
    @SerializedName("feeRateMaker")
    val feeRateMaker: String,
    @SerializedName("size")
    val size: String,
    @SerializedName("notional")
    val notional: String,
    @SerializedName("margin")
    val margin: String,
    @SerializedName("orderMargin")
    val orderMargin: String,
    @SerializedName("buyingSize")
    val buyingSize: String,
    @SerializedName("buyingNotional")
    val buyingNotional: String,
    @SerializedName("sellingSize")
    val sellingSize: String,
    @SerializedName("sellingNotional")
    val sellingNotional: String,
    @SerializedName("realisedPnl")
    val realisedPnl: String,
    @SerializedName("totalPnl")
    val totalPnl: String,
    @SerializedName("markPrice")
    val markPrice: String,
    @SerializedName("riskLimit")
    val riskLimit: String,
    @SerializedName("seqNo")
    val seqNo: String,
    @SerializedName("leverage")
    val leverage: String,
    @SerializedName("rom")
    val rom: String,
    @SerializedName("equity")
    val equity: String,
    @SerializedName("value")
    val value: String,
    @SerializedName("entryPrice")
    val entryPrice: String,
    @SerializedName("risk")
    val risk: String,
    @SerializedName("unrealizedPnl")
    val unrealizedPnl: String,
    @SerializedName("liquidatePrice")
    val liquidatePrice: String
) : Serializable
