/*
 * Wraps the JSON "assets" array of AssetDetail, empty when the key is missing.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName

class AssetList {
    @SerializedName("assets")
    val assets: MutableList<AssetDetail> = mutableListOf()
}
