/*
 * Gson body carrying one integer status under the key status.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreatePaymentEnableInput constructor(
        @SerializedName("status")
        val status: Int
)
