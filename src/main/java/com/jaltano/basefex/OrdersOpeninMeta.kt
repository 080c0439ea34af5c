/*
 * Holds price context for an open order as Gson-mapped strings, nesting the best ask/bid pair and
 * optional profit settings.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only profit has a default (null); seqNo, closePosition and profitConfig are nullable but must
 * still be passed explicitly.
 */
data class OrdersOpeninMeta(
        @SerializedName("bestPrice") val bestPrice: String,
        @SerializedName("markPrice") val markPrice: String, // 市场价
        @SerializedName("bestPrices") val bestPrices: OrdersOpeninMetaBestPrices,
        @SerializedName("profit") val profit: String? = null,
        @SerializedName("seqNo") val seqNo: String?,
        @SerializedName("closePosition") val closePosition: Boolean?,
        @SerializedName("profitConfig") val profitConfig: OrdersProfitConfig?


):Serializable
