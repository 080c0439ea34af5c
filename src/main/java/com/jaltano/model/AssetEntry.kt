/*
 * Pairs an entry id with a nested AssetInfo read from the JSON "asset" object.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AssetEntry : Serializable {
    @SerializedName("id")
    private var assetId = ""


    @SerializedName("asset")
    val asset: AssetInfo = AssetInfo()

    /**
     * Declared inner, so each AssetInfo holds a reference to an enclosing AssetEntry.
     */
    inner class AssetInfo() : Serializable {
        @SerializedName("uuid")
        val uuid = ""

        @SerializedName("symbol")
        private var symbol = ""
    }
}
