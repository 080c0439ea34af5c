/*
 * Holds image data read as a string from the imgdata key.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class OTCPaymentImage(
        @SerializedName("imgdata")
        override val imageData: String
) : IOTCPaymentImage
