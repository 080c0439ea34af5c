/*
 * Outer JSON wrapper; read ranking?.assets, since both levels may be null.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName

class RankingResponse {
    @SerializedName("ranking")
    val ranking: AssetRanking? = null
}
