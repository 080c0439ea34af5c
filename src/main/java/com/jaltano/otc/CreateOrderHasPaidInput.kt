/*
 * Gson body marking an order as paid from the given pay account id.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class CreateOrderHasPaidInput constructor(
        @SerializedName("order_serial")
        val orderSerial: String,
        @SerializedName("pay_account_id")
        val paymentId: Int
)
