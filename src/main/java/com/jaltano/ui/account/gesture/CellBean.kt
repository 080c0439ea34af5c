package com.jaltano.ui.account.gesture

/** One of the nine cells of the pattern grid: its index (0..8, row by row), centre and radius. */
class CellBean(val id: Int, val x: Float, val y: Float, val radius: Float) {
    var isHit: Boolean = false

    fun contains(px: Float, py: Float): Boolean {
        val dx = px - x
        val dy = py - y
        return dx * dx + dy * dy <= radius * radius
    }
}
