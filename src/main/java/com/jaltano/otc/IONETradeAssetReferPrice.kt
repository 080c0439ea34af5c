/*
 * Serializable holder of one reference price, kept as a string.
 */
package com.jaltano.otc

import java.io.Serializable

interface IONETradeAssetReferPrice : Serializable {
    val value: String
}
