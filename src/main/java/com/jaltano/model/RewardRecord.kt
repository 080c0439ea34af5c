/*
 * Holds one reward record read from JSON: base and quote assets, creation time, market name, type,
 * share and its deltas, and base and quote rewards, with every figure kept as a string.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

class RewardRecord : Serializable {
    /**
     * Both assets stay null when missing, so read them with safe calls.
     */
    @SerializedName("base_asset")
    val baseAsset: Asset? = null

    @SerializedName("quote_asset")
    val quoteAsset: Asset? = null

    @SerializedName("created_at")
    val createdAt: Date? = null

    @SerializedName("market_uuid")
    private val marketUuid = ""

    @SerializedName("market_name")
    val marketName = ""

    @SerializedName("type")
    val type = ""

    @SerializedName("share")
    val share = ""

    @SerializedName("delta_share")
    val deltaShare = ""

    @SerializedName("delta_base_amount")
    val deltaBaseAmount = ""

    @SerializedName("delta_quote_amount")
    val deltaQuoteAmount = ""

    @SerializedName("base_reward")
    val baseReward = ""

    @SerializedName("quote_reward")
    val quoteReward = ""
}
