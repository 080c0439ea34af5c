/*
 * Wraps the Position objects found under the JSON key positions.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class PositionAccount(
    @SerializedName("positions")
    val positions : List<Position>
)
