/*
 * Serializable pair of max and min price range values.
 */
package com.jaltano.otc

import java.io.Serializable

interface IONETradePriceRange : Serializable{
    val max: IONETradePriceRangeValue
    val min: IONETradePriceRangeValue
}
