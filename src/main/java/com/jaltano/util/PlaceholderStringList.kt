/*
 * Holds a fixed list of twenty entries, every one the same string, exposed as items.
 */
package com.jaltano.util

object PlaceholderStringList {
    val items = listOf<String>(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    )
}
