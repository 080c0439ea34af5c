/*
 * A text view that can draw a dashed line along its bottom edge, as wide as its widest line of
 * text. The colour and on/off state come from XML attributes or setDashEnabled. updatePaint sets
 * up the stroke and keeps a few extra pixels of bottom padding while the dash is shown, and onDraw
 * paints the line after the text.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import one.big.R.styleable as Styleable

class DashTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
        androidx.appcompat.widget.AppCompatTextView(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * By default the dash uses the text colour read at construction time. The dtv_b_dash_color
     * attribute overrides it.
     */
    private var dashColor: Int = textColors.defaultColor
    private var dashEnabled: Boolean = true
    /**
     * This records how much bottom padding updatePaint last added. It lets the next call take that
     * amount back off instead of stacking it.
     */
    private var dashPadding: Int = 0

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, Styleable.DashTextView)
            dashColor = typedArray.getColor(Styleable.DashTextView_dtv_b_dash_color, dashColor)
            dashEnabled = typedArray.getBoolean(Styleable.DashTextView_dtv_a_dash_enabled, true)
            typedArray.recycle()
        }

        updatePaint()
    }

    fun setDashEnabled(enabled: Boolean) {
        dashEnabled = enabled
        updatePaint()
        invalidate()
    }

    private fun updatePaint() {
        paint.color = dashColor
        paint.strokeWidth = 5f
        paint.style = Paint.Style.STROKE
        paint.pathEffect = DashPathEffect(floatArrayOf(8f,8f), 0f)
        // For example, with a bottom padding of 10 the dash is turned on: 10 - 0 + 3 = 13. Turning
        // it off gives 13 - 3 + 0 = 10, back to the original.
        val extraPadding = if (dashEnabled) 3 else 0
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom - dashPadding + extraPadding)
        dashPadding = extraPadding
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dashEnabled) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            path.reset()
            // The line runs along y = height, starting at x 0. It is dashed as 8px on and 8px off
            // with a 5px stroke.
            path.moveTo(0f, height.toFloat())
            path.lineTo(textWidth, height.toFloat())
            canvas.drawPath(path, paint)
        }


    }

    private val textWidth: Float
        get() {
            var resWidth = 0f
            var i = 0;
            // lineCount is 0 until the text has a layout, so the loop does not run and layout is
            // not read before it exists.
            val lines = lineCount
            if (lines > 0) {
                do  {
                    if (resWidth < layout.getLineWidth(i)) {
                        resWidth = layout.getLineWidth(i)
                    }
                    i++
                } while (i < lines)
            }
            // If no text line has any width, for example with empty text, the dash spans the whole
            // view.
            return if (resWidth == 0f) width.toFloat() else resWidth
        }
}
