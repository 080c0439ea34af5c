/*
 * Gson body carrying an image as a Base64 string under img.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class CreateOTCPaymentImageInput constructor(
        @SerializedName("img")
        val base64: String
)
