package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

/**
 * Gson rejects a bids or asks object that repeats a key. The maps are mutable: live updates are
 * merged into them in place.
 */
data class Depth(
        @SerializedName("from") val from: Long?,
        @SerializedName("to") var to: Long,
        @SerializedName("bids") val bids: MutableMap<String, String>,
        @SerializedName("asks") val asks: MutableMap<String, String>
)
