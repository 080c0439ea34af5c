/*
 * Wraps one integer that Gson reads from the JSON key count.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class Count(
        @SerializedName("count") val count: Int
)
