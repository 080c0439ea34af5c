/*
 * Gson target for one complaint reason, pairing an id with content text.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCComplainReason(
        @SerializedName("content") override val content: String,
        @SerializedName("id") override val id: Int) : IOTCComplainReason
