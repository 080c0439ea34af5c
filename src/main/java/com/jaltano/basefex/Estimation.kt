/*
 * Holds paired old and new account figures, mapped from JSON by Gson, with every value kept as a
 * string.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * Six old fields pair with six new ones sharing the same suffix; each SerializedName key equals
 * its property name, so renaming a Kotlin property leaves its JSON key unchanged.
 */
data class Estimation(
    @SerializedName("newAvailable")
    val newAvailable: String,
    @SerializedName("newLiqPrice")
    val newLiqPrice: String,
    @SerializedName("newMargin")
    val newMargin: String,
    @SerializedName("newRisk")
    val newRisk: String,
    @SerializedName("newLeverage")
    val newLeverage: String,
    @SerializedName("oldAvailable")
    val oldAvailable: String,
    @SerializedName("oldLiqPrice")
    val oldLiqPrice: String,
    @SerializedName("oldMargin")
    val oldMargin: String,
    @SerializedName("oldRisk")
    val oldRisk: String,
    @SerializedName("oldLeverage")
    val oldLeverage: String,
    @SerializedName("newRiskLimit")
    val newRiskLimit: String,
    @SerializedName("oldRiskLimit")
    val oldRiskLimit: String
)
