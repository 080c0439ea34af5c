/*
 * Gson target for a complaint, holding its detail text, reason id and numeric status.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCComplain(
        @SerializedName("detail") override val detail: String,
        @SerializedName("reason_id") override val reasonId: Int,
        @SerializedName("status") override val status: Int) : IOTCComplain
