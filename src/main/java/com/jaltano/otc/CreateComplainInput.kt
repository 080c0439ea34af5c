/*
 * Gson body for a complaint on an order; reasonId takes a code, and detail and pictures may be
 * null.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

data class CreateComplainInput constructor(
        @SerializedName("order_serial")
        val order: String,
        @SerializedName("reason_id")
        val reasonId: Int,
        @SerializedName("detail")
        val detail: String?,
        @SerializedName("pictures")
        val pictures: String?
)
