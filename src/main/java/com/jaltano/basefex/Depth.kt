package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * Gson rejects a bids or asks object that repeats a key.
 */
data class Depth(
        @SerializedName("from") val from: Long?,
        @SerializedName("to") var to: Long,
        @SerializedName("bids") val bids: Map<String, String>,
        @SerializedName("asks") val asks: Map<String, String>
)
