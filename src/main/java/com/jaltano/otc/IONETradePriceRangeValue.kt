/*
 * Serializable contract for one bound of a price range, holding a fiat amount and a token amount
 * as strings.
 */
package com.jaltano.otc

interface IONETradePriceRangeValue : java.io.Serializable {

    val fiat: String

    val token: String

}
