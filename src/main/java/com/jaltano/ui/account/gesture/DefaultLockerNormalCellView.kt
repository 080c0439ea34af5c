package com.jaltano.ui.account.gesture

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Colours and line width shared by the cells and the connecting line. */
class DefaultStyleDecorator(
    var normalColor: Int = Color.parseColor("#C7D2DC"),
    var fillColor: Int = Color.WHITE,
    var hitColor: Int = Color.parseColor("#3D7EFF"),
    var errorColor: Int = Color.parseColor("#F04A5A"),
    var lineWidth: Float = 3f
)

/** The default look of an idle cell: a filled circle with a thin ring. */
class DefaultLockerNormalCellView(val styleDecorator: DefaultStyleDecorator = DefaultStyleDecorator()) : INormalCellView {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas, cell: CellBean) {
        paint.style = Paint.Style.FILL
        paint.color = styleDecorator.fillColor
        canvas.drawCircle(cell.x, cell.y, cell.radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = styleDecorator.lineWidth
        paint.color = styleDecorator.normalColor
        canvas.drawCircle(cell.x, cell.y, cell.radius - styleDecorator.lineWidth / 2, paint)
    }
}
