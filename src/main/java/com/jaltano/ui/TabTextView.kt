/*
 * A tab text that draws a 12px blue bar, 90px wide and centred, along its bottom edge when
 * selected or shown in the layout editor. For example, a width of 200 gives lineOffset = 55, so
 * the bar runs from x = 55 to 145. The stroke is centred on the bottom edge, so only its upper
 * half falls inside the view.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R
import com.jaltano.util.resolveThemeColor

class TabTextView(context: Context, attrs: AttributeSet?) :
    DittoTextView(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeWidth = 12f
        color = context.resolveThemeColor(R.attr.b1_blue)
    }

    private var lineOffset = 0f
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isInEditMode || isSelected) {
            lineOffset = (width - 90) / 2f
            canvas.drawLine(lineOffset, height.toFloat(), width - lineOffset, height.toFloat(), paint)
        }
    }
}
