/*
 * Response of getSpec, carrying one xPerContract value as a JSON string.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class Spec(
        @SerializedName("xPerContract")
        val xPerContract: String
)
