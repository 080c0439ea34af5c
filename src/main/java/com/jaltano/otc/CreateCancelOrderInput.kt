/*
 * Gson body naming the order serial to cancel.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class CreateCancelOrderInput constructor(
        @SerializedName("order_serial")
        val orderSerial: String
)
