/*
 * Holds one trading instrument's settings as Gson reads them from JSON, with each property bound
 * to its JSON key by @SerializedName. Steps, limits, margins and the multiplier are kept as
 * strings, the precisions as ints and the flags as booleans.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * As a data class it compares and hashes by all eighteen properties. Gson fills it without running
 * this constructor, so a key missing from the JSON can leave a non-null property null.
 */
data class Symbol(
    @SerializedName("symbol")
    val symbol: String,

    @SerializedName("baseCurrency")
    val baseCurrency: String,

    @SerializedName("baseName")
    val baseName: String,

    @SerializedName("enable")
    val enable: Boolean,

    @SerializedName("quoteCurrency")
    val quoteCurrency: String,

    @SerializedName("settleCurrency")
    val settleCurrency: String,

    @SerializedName("priceStep")
    val priceStep: String,

    @SerializedName("maxRiskLimit")
    val maxRiskLimit: String,

    @SerializedName("maintenanceMargin")
    val maintenanceMargin: String,

    @SerializedName("pricePrecision")
    val pricePrecision: Int,

    @SerializedName("valuePrecision")
    val valuePrecision: Int,

    @SerializedName("feePrecision")
    val feePrecision: Int,

    @SerializedName("minRiskLimit")
    val minRiskLimit: String,

    @SerializedName("riskLimit")
    val riskLimit: String,

    @SerializedName("isInverse")
    val isInverse: Boolean,

    @SerializedName("riskStep")
    val riskStep: String,

    @SerializedName("initialMargin")
    val initialMargin: String,

    @SerializedName("multiplier")
    val multiplier: String
): Serializable{

}
