/*
 * Holds one asset's market data as read from JSON by Gson, with each field bound to the JSON key
 * named in its @SerializedName. Prices, cap, changes, volumes and turnover all arrive as strings
 * rather than numbers, and each string field starts as "" so a missing key leaves an empty string
 * instead of null.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AssetDetail : Serializable {
    @SerializedName("id")
    private var assetId = ""

    @SerializedName("name")
    private var name = ""

    @SerializedName("symbol")
    val symbol = ""

    @SerializedName("logo_url")
    val logoUrl = ""

    /**
     * Callers that parse this or the other figures into numbers must handle the empty default.
     */
    @SerializedName("price")
    val price = ""

    @SerializedName("market_cap")
    val marketCap = ""

    @SerializedName("price_change_24h")
    private var priceChange24h = ""

    /**
     * Declared var, unlike most public fields here, so it can be reassigned after parsing.
     */
    @SerializedName("price_change_percentage_24h")
    var priceChangePercentage24h = ""

    @SerializedName("price_high_24h")
    private var priceHigh24h = ""

    @SerializedName("price_low_24h")
    private var priceLow24h = ""

    @SerializedName("total_volume_24h")
    var totalVolume24h = ""

    @SerializedName("price_change")
    private var priceChange = ""

    @SerializedName("price_change_percentage")
    val priceChangePercentage = ""

    @SerializedName("total_volume")
    val totalVolume = ""

    @SerializedName("turnover_rate")
    val turnoverRate = ""

    @SerializedName("link")
    private var link = ""

    @SerializedName("trade_name")
    val tradeName = ""

    /**
     * The ranking figure coin lists are sorted by (largest first); decimal text like the others.
     */
    @SerializedName("rank_value")
    val rankValue = ""

    /**
     * Both the array and its elements are nullable, and the array stays null when the key is
     * missing.
     */
    @SerializedName("concept_ids")
    val conceptIds: Array<Int?>? = null
}
