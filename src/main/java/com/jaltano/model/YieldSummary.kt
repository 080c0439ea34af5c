/*
 * Holds one dated yield summary for a market read from JSON: base and quote assets, total lock,
 * share and total share, total and single base and quote rewards, and annual and plain yield, with
 * every figure kept as a string.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

class YieldSummary : Serializable {
    @SerializedName("base_asset")
    val baseAsset: Asset? = null

    @SerializedName("quote_asset")
    val quoteAsset: Asset? = null

    /**
     * Stays null when the key is missing; read it with a safe call.
     */
    @SerializedName("date")
    val date: Date? = null

    @SerializedName("market_uuid")
    private val marketUuid = ""

    @SerializedName("market_name")
    val marketName = ""

    @SerializedName("total_lock")
    val totalLock = ""

    @SerializedName("total_base_reward")
    val totalBaseReward = ""

    @SerializedName("total_quote_reward")
    val totalQuoteReward = ""

    @SerializedName("annual_yield")
    val annualYield = ""

    /**
     * Kotlin reserves yield, so the name needs backticks wherever Kotlin code uses it.
     */
    @SerializedName("yield")
    val `yield` = ""

    @SerializedName("share")
    val share = ""

    @SerializedName("total_share")
    val totalShare = ""

    /**
     * Both scales stay 8 when their keys are missing.
     */
    @SerializedName("base_scale")
    private var baseScale = 8

    @SerializedName("quote_scale")
    private var quoteScale = 8

    @SerializedName("base_reward")
    val baseReward = ""

    @SerializedName("quote_reward")
    val quoteReward = ""
}
