/*
 * Writes "≈ price" to a TextView, cut down to 2 decimals from 1 upward and 5 below. Examples:
 * 12.349 gives 12.34 and 0.1234567 gives 0.12345. When simplifyZero is true, requestKey is
 * appended.
 */
@file:JvmName("PriceTextFormatter")

package com.jaltano.app

import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode

@JvmOverloads
fun setPriceText(textView: TextView, price: BigDecimal, simplifyZero: Boolean = true) {
    val scale: Int
    val roundingMode: RoundingMode
    if (price >= BigDecimal.ONE) {
        scale = 2
        roundingMode = RoundingMode.DOWN
    } else {
        scale = 5
        roundingMode = RoundingMode.DOWN
    }
    val bd = price.setScale(scale, roundingMode)
    textView.text = "≈ ${bd.toPlainString()}${if (simplifyZero) " ${FiatPriceManager.requestKey}" else ""}"
}
