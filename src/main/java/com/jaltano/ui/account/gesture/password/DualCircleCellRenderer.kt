package com.jaltano.ui.account.gesture.password

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.jaltano.ui.account.gesture.CellBean
import com.jaltano.ui.account.gesture.IHitCellView

/**
 * A hit cell as two circles: an outer ring and an inner dot. [setNormalColor] is the colour of an
 * accepted pattern, [setHitColor] the one of a rejected pattern.
 */
class DualCircleCellRenderer : IHitCellView {
    private var normalColor = Color.parseColor("#3D7EFF")
    private var hitColor = Color.parseColor("#F04A5A")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setNormalColor(color: Int): DualCircleCellRenderer {
        normalColor = color
        return this
    }

    fun setHitColor(color: Int): DualCircleCellRenderer {
        hitColor = color
        return this
    }

    override fun draw(canvas: Canvas, cell: CellBean, isError: Boolean) {
        val color = if (isError) hitColor else normalColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = cell.radius / 10f
        paint.color = color
        canvas.drawCircle(cell.x, cell.y, cell.radius - paint.strokeWidth / 2, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cell.x, cell.y, cell.radius / 3f, paint)
    }
}
