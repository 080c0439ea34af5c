package com.jaltano.ui.account.gesture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.jaltano.ui.account.gesture.password.DualCircleCellRenderer

/**
 * The 3x3 gesture grid. The finger joins cells into a pattern (cell indexes 0..8, row by row);
 * lifting it hands the pattern to the listener, which marks it accepted or not through
 * [updateStatus]; the drawing is cleared [clearDelayMs] later.
 */
class PatternLockerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var normalCellView: INormalCellView = DefaultLockerNormalCellView()
    var hitCellView: IHitCellView = DualCircleCellRenderer()
    var clearDelayMs: Long = 800L
    var isEnableAutoClean: Boolean = true

    private var listener: PatternLockerListener? = null
    private val cells = ArrayList<CellBean>()
    private val hitList = ArrayList<Int>()
    private var isError = false
    private var touchX = 0f
    private var touchY = 0f
    private var drawing = false
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val clearAction = Runnable { clearHitState(); listener?.onPatternCleared(this) }

    fun setOnPatternChangedListener(listener: PatternLockerListener?) {
        this.listener = listener
    }

    /** Marks the current pattern as rejected (true) or accepted (false). */
    fun updateStatus(isError: Boolean) {
        this.isError = isError
        invalidate()
    }

    fun clearHitState() {
        removeCallbacks(clearAction)
        hitList.clear()
        cells.forEach { it.isHit = false }
        isError = false
        drawing = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = minOf(measuredWidth, measuredHeight).takeIf { it > 0 } ?: maxOf(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cells.clear()
        val step = minOf(w, h) / 3f
        val radius = step / 4f
        for (i in 0 until 9) {
            cells.add(CellBean(i, step * (i % 3) + step / 2, step * (i / 3) + step / 2, radius))
        }
        hitList.forEach { cells[it].isHit = true }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val style = (normalCellView as? DefaultLockerNormalCellView)?.styleDecorator
        if (hitList.isNotEmpty() && cells.isNotEmpty()) {
            linePaint.strokeWidth = (style?.lineWidth ?: 3f) * 2
            linePaint.color = if (isError) style?.errorColor ?: 0xFFF04A5A.toInt() else style?.hitColor ?: 0xFF3D7EFF.toInt()
            for (i in 1 until hitList.size) {
                val a = cells[hitList[i - 1]]
                val b = cells[hitList[i]]
                canvas.drawLine(a.x, a.y, b.x, b.y, linePaint)
            }
            if (drawing) {
                val last = cells[hitList.last()]
                canvas.drawLine(last.x, last.y, touchX, touchY, linePaint)
            }
        }
        cells.forEach {
            if (it.isHit) hitCellView.draw(canvas, it, isError) else normalCellView.draw(canvas, it)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || cells.isEmpty()) return super.onTouchEvent(event)
        touchX = event.x
        touchY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearHitState()
                drawing = true
                listener?.onPatternStart(this)
                hit(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> hit(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                drawing = false
                if (hitList.isNotEmpty()) {
                    listener?.onPatternCellAdded(this, ArrayList(hitList))
                    if (isEnableAutoClean) postDelayed(clearAction, clearDelayMs)
                }
            }
        }
        invalidate()
        return true
    }

    private fun hit(x: Float, y: Float) {
        val cell = cells.firstOrNull { !it.isHit && it.contains(x, y) } ?: return
        cell.isHit = true
        hitList.add(cell.id)
        listener?.onPatternDetected(this, ArrayList(hitList))
    }
}
