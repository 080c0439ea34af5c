/*
 * Gives an uploaded image's path, read from the imgpath key.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCPaymentUploadImageResult(
        @SerializedName("imgpath")
        override val path: String
) : IOTCUploadImageResult
