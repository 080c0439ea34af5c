package com.jaltano.view.bubble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Content of a tip bubble: a rounded box with a small arrow on the side that points at the anchor
 * (BubbleBuilder sets that side). Children are laid out vertically inside the box.
 */
class BubbleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val density = context.resources.displayMetrics.density
    private val arrowSize = 6 * density
    private val radius = 6 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E6202A33") }
    private val path = Path()
    private val box = RectF()

    /** Side of the box the arrow is drawn on; the anchor lies in that direction. */
    var arrowPosition: BubbleBuilder.ArrowPosition = BubbleBuilder.ArrowPosition.BOTTOM
        set(value) {
            field = value
            applyArrowPadding()
            invalidate()
        }

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
        applyArrowPadding()
    }

    private fun applyArrowPadding() {
        val base = (8 * density).toInt()
        val arrow = arrowSize.toInt()
        when (arrowPosition) {
            BubbleBuilder.ArrowPosition.TOP -> setPadding(base, base + arrow, base, base)
            BubbleBuilder.ArrowPosition.BOTTOM -> setPadding(base, base, base, base + arrow)
            BubbleBuilder.ArrowPosition.LEFT -> setPadding(base + arrow, base, base, base)
            BubbleBuilder.ArrowPosition.RIGHT -> setPadding(base, base, base + arrow, base)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        box.set(0f, 0f, w, h)
        when (arrowPosition) {
            BubbleBuilder.ArrowPosition.TOP -> box.top += arrowSize
            BubbleBuilder.ArrowPosition.BOTTOM -> box.bottom -= arrowSize
            BubbleBuilder.ArrowPosition.LEFT -> box.left += arrowSize
            BubbleBuilder.ArrowPosition.RIGHT -> box.right -= arrowSize
        }
        path.reset()
        path.addRoundRect(box, radius, radius, Path.Direction.CW)
        val cx = w / 2
        val cy = h / 2
        when (arrowPosition) {
            BubbleBuilder.ArrowPosition.TOP -> {
                path.moveTo(cx - arrowSize, box.top); path.lineTo(cx, 0f); path.lineTo(cx + arrowSize, box.top)
            }
            BubbleBuilder.ArrowPosition.BOTTOM -> {
                path.moveTo(cx - arrowSize, box.bottom); path.lineTo(cx, h); path.lineTo(cx + arrowSize, box.bottom)
            }
            BubbleBuilder.ArrowPosition.LEFT -> {
                path.moveTo(box.left, cy - arrowSize); path.lineTo(0f, cy); path.lineTo(box.left, cy + arrowSize)
            }
            BubbleBuilder.ArrowPosition.RIGHT -> {
                path.moveTo(box.right, cy - arrowSize); path.lineTo(w, cy); path.lineTo(box.right, cy + arrowSize)
            }
        }
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
