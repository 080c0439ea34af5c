/*
 * Carries a price and a size, where the price may be null and the size is a required Int.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class ClosePositionPNLInput(
        @SerializedName("price") val price: String?,
        @SerializedName("size") val size: Int
)
