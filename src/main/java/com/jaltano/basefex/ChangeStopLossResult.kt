/*
 * Carries the stop and loss prices that result from a change, and either one may be null.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class ChangeStopLossResult(
        @SerializedName("stopPrice") val stopPrice: String?,
        @SerializedName("lossPrice") val lossPrice: String?
)
