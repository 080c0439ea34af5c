package com.jaltano.ui.account.gesture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A small 3x3 preview of the pattern drawn so far. */
class PatternIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var normalColor: Int = Color.parseColor("#C7D2DC")
    var hitColor: Int = Color.parseColor("#3D7EFF")
    var errorColor: Int = Color.parseColor("#F04A5A")

    private val hitList = ArrayList<Int>()
    private var isError = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun updateState(hitIndexList: List<Int>?, isError: Boolean) {
        hitList.clear()
        hitIndexList?.let { hitList.addAll(it) }
        this.isError = isError
        invalidate()
    }

    fun clearHitState() {
        updateState(null, false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = minOf(width, height) / 3f
        val radius = step / 5f
        for (i in 0 until 9) {
            paint.color = if (i in hitList) (if (isError) errorColor else hitColor) else normalColor
            paint.style = if (i in hitList) Paint.Style.FILL else Paint.Style.STROKE
            paint.strokeWidth = radius / 4f
            canvas.drawCircle(step * (i % 3) + step / 2, step * (i / 3) + step / 2, radius, paint)
        }
    }
}
