package com.jaltano.ui.account.gesture

import android.graphics.Canvas

/** Draws a cell that is not part of the pattern. */
interface INormalCellView {
    fun draw(canvas: Canvas, cell: CellBean)
}

/** Draws a cell that is part of the pattern, in the normal or the error state. */
interface IHitCellView {
    fun draw(canvas: Canvas, cell: CellBean, isError: Boolean)
}
