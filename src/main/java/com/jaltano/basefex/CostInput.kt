/*
 * Holds request fields that Gson writes under these JSON keys. Numbers stay as strings, and only
 * price may be null, which Gson omits by default.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class CostInput(
        @SerializedName("symbol") val symbol:String,
        @SerializedName("type") val type:String,
        @SerializedName("price") val price:String?,
        @SerializedName("size") val size:String,
        @SerializedName("leverage") val leverage:String,
        @SerializedName("isCross") val isCross:Boolean,
        @SerializedName("side") val side:String
)
