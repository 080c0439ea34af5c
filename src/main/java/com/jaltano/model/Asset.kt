package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An asset as the API embeds it in markets, liquidity and yield records.
 */
class Asset : Serializable {

    /**
     * The account kinds an asset list can be opened for.
     */
    enum class Type {
        SPOT, OTC, FUND, COFFER
    }

    @SerializedName("uuid")
    val uuid = ""

    @SerializedName("symbol")
    val symbol = ""

    @SerializedName("name")
    val name = ""

    @SerializedName("logo")
    val logo = ""

    @SerializedName("note")
    val note = ""

    @SerializedName("scale")
    val scale = 8

    @SerializedName("precision")
    val precision = 8

    @SerializedName("transferable_amount")
    val transferableAmount = ""
}
