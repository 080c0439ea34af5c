/*
 * Gson body carrying one phone number under the key phone.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreateSendSMSCodeInput constructor(
        @SerializedName("phone")
        val phone: String
)
