/*
 * Gson body sending an order serial together with a pin.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreateReleaseTokenInput constructor(
        @SerializedName("order_serial")
        val orderNumber: String,
        @SerializedName("pin")
        val pin: String
)
