/*
 * Holds a take-profit and stop-loss setting for one symbol, with the prices, order types and price
 * types for each side plus a protection level. Gson maps it to and from JSON through the
 * serialized names, and it implements Serializable.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The Kotlin names stopOrderPrice and lossOrderPrice are read from the JSON keys
 * profitPriceLimitOrder and lossPriceLimitOrder.
 */
data class Profit(
    @SerializedName("id")
    val id: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("symbol")
    val symbol: String,

    @SerializedName("stopPrice")
    val stopPrice: String,

    @SerializedName("lossPrice")
    val lossPrice: String,

    @SerializedName("stopType")
    val stopType: String,
    @SerializedName("lossType")
    val lossType: String,

    @SerializedName("stopPriceType")
    val stopPriceType: String,
    @SerializedName("lossPriceType")
    val lossPriceType: String,

    @SerializedName("profitPriceLimitOrder")
    val stopOrderPrice: String?,
    @SerializedName("lossPriceLimitOrder")
    val lossOrderPrice: String?,
    @SerializedName("protectionLevel")
    val protectionLevel: Int
): Serializable {
    companion object {
        /**
         * Every call builds a new instance with empty id, userId and symbol, both prices "0",
         * MARKET types, MARKET_PRICE price types, no limit-order prices and protection level 1.
         */
        fun default(): Profit {
            return Profit(
                    "", "", "",
                    "0", "0",
                    "MARKET", "MARKET",
                    "MARKET_PRICE", "MARKET_PRICE",
                    null, null,
                    1
            )
        }
    }
}
