/*
 * Gives an uploaded image's path from the path key, unlike OTCPaymentUploadImageResult, which
 * reads imgpath.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class OTCUploadImageResult(
        @SerializedName("path")
        override val path: String
) : IOTCUploadImageResult
