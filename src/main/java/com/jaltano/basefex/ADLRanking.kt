/*
 * Gson model mapping the JSON symbol and ranking keys onto symbol and rank.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName

data class ADLRanking(
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("ranking")
    val rank: String
)
