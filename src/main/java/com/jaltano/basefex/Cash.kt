/*
 * Holds one currency balance record for a user, read from JSON by Gson. Every amount, including
 * leverage and the rates, arrives as a string, and callers must parse it before doing any
 * arithmetic.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class Cash(
        @SerializedName("id") val id: String,
        @SerializedName("userId") val userId: String,
        @SerializedName("currency") val currency: String,
        @SerializedName("balances") val balances: String,
        @SerializedName("available") val available: String,
        @SerializedName("margin") val margin: String,
        @SerializedName("orderMargin") val orderMargin: String,
        @SerializedName("positionValue") val positionValue: String,
        @SerializedName("leverage") val leverage: String,
        @SerializedName("marginBalances") val marginBalances: String,
        @SerializedName("unrealizedPnl") val unrealizedPnl: String,
        @SerializedName("marginRate") val marginRate: String,
        @SerializedName("positionMargin") val positionMargin: String
)
