/*
 * Returns ten to the power minus n as a BigDecimal, computed in doubles, so n = 2 gives 0.01.
 */
package com.jaltano.ui.loan

import java.math.BigDecimal

fun reciprocalOfPowerOfTen(n: Int) = computeReciprocalOfPowerOfTen(n)

private fun computeReciprocalOfPowerOfTen(n: Int): BigDecimal {
    val v = Math.pow(10.0, n.toDouble())
    val reciprocalOfV = 1 / v
    return BigDecimal.valueOf(reciprocalOfV)
}
