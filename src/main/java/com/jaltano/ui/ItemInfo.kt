package com.jaltano.ui

/**
 * Read-only contract for a selectable row: labels, chosen state and its value.
 */
interface ItemInfo {
    val title: String
    val subtitle: String
    val isSelected: Boolean
    val value: String
}
