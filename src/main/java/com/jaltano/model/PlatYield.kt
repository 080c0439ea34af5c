/*
 * Holds one yield record read from JSON: start, end and creation times as Date, and amount, yields
 * and total reward as strings.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

class PlatYield : Serializable {
    @SerializedName("start_at")
    val startAt: Date? = null

    @SerializedName("end_at")
    val endAt: Date? = null

    @SerializedName("created_at")
    val createdAt: Date? = null

    @SerializedName("symbol")
    val symbol = ""

    @SerializedName("logo")
    val logo = ""

    /**
     * Stays 8 when the key is missing.
     */
    @SerializedName("scale")
    private var scale = 8

    @SerializedName("amount")
    val amount = ""

    /**
     * The JSON keys here start with a digit, which a Kotlin identifier can't, so the property
     * names differ from their keys.
     */
    @SerializedName("7d_yield")
    val yield7d = ""

    @SerializedName("24h_yield")
    val yield24h = ""

    @SerializedName("total_reward_amount")
    val totalRewardAmount = ""
}
