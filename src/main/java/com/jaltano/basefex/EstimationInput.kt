/*
 * Gson-mapped input carrying a cross flag plus leverage and margin, which may be null.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class EstimationInput(
    @SerializedName("isCross")
    val isCross: Boolean,
    @SerializedName("leverage")
    val leverage: String?,
    @SerializedName("margin")
    val margin: String?
)
