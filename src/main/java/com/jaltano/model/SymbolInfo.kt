/*
 * Holds a nullable "symbol" string, which stays null when the key is missing.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SymbolInfo : Serializable {
    @SerializedName("symbol")
    val symbol: String? = null
}
