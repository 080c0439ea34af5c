/*
 * Carries one price setting as a type, a price string, a price type and a protection level, mapped
 * by Gson and Serializable.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfitConfigV2(
        @SerializedName("type")
        val type: String,
        @SerializedName("price")
        val price: String,
        @SerializedName("priceType")
        val priceType: String,
        @SerializedName("protectionLevel")
        val protectionLevel: Int
): Serializable
