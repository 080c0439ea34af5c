package com.jaltano.util

import android.text.method.ReplacementTransformationMethod

/**
 * Shows typed letters in upper case (market and coin names are upper case), while the text
 * itself keeps what was typed.
 */
class InputTransformationMethod : ReplacementTransformationMethod() {
    override fun getOriginal(): CharArray = LOWER

    override fun getReplacement(): CharArray = UPPER

    private companion object {
        val LOWER = CharArray(26) { 'a' + it }
        val UPPER = CharArray(26) { 'A' + it }
    }
}
