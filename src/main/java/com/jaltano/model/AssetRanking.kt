/*
 * Holds the ranked AssetDetail list, which stays null if "assets" is missing.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AssetRanking : Serializable {
    @SerializedName("assets")
    val assets: List<AssetDetail>? = null
}
