/*
 * Holds a cost result that Gson reads from JSON by the @SerializedName keys. It pairs old and new
 * values of size, margin, notional, entry price, liquidation price and leverage.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * Numbers stay as strings as received, so callers must parse them. Only orderCost, orderValue,
 * oldLeverage and orderSizeCeiling are declared non-null, but Gson fills fields by reflection and
 * does not check Kotlin nullability.
 */
data class Cost(
        @SerializedName("newNotional") val newNotional: String?,
        @SerializedName("oldSize") val oldSize: String?,
        @SerializedName("oldMargin") val oldMargin: String?,
        @SerializedName("isCross") val isCross: Boolean?,
        @SerializedName("newLiqPrice") val newLiqPrice: String?,
        @SerializedName("oldEntryPrice") val oldEntryPrice: String?,
        @SerializedName("orderCost") val orderCost: String,
        @SerializedName("markPrice") val markPrice: String?,
        @SerializedName("newLeverage") val newLeverage: String?,
        @SerializedName("oldNotional") val oldNotional: String?,
        @SerializedName("oldLiqPrice") val oldLiqPrice: String?,
        @SerializedName("newMargin") val newMargin: String?,
        @SerializedName("newEntryPrice") val newEntryPrice: String?,
        @SerializedName("orderValue") val orderValue: String,
        @SerializedName("oldLeverage") val oldLeverage: String,
        @SerializedName("newSize") val newSize: String?,
        @SerializedName("rejectReason") val rejectReason: String?,
        @SerializedName("orderSizeCeiling") val orderSizeCeiling: String
)
