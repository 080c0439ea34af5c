/*
 * Wraps the JSON "assets" array of AssetEntry, empty when the key is missing.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName

class AssetEntryList {
    @SerializedName("assets")
    val assets: MutableList<AssetEntry> = mutableListOf()
}
