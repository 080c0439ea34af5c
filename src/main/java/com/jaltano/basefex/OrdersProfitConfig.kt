/*
 * Pairs optional stop and loss values kept as strings, and either may be null.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OrdersProfitConfig(
    @SerializedName("stop")
    val stop: String?,
    @SerializedName("loss")
    val loss: String?
    ):Serializable{
}
