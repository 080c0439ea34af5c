/*
 * Returns its input unchanged, throwing a NullPointerException when given null.
 */
package com.jaltano.ui.merchants

object StringIdentityMapper : (String?) -> String {
    override fun invoke(it: String?): String = it!!
}
