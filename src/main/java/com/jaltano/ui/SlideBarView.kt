/*
 * An alphabet index bar that draws A to Z and "#" in equal-height slots down the view,
 * highlighting the touched letter. A touch maps its y position to a slot, reports the letter to
 * the listener and shows it in a separate TextView; lifting the finger clears both. setTextView
 * and setOnTouchingLetterChangedListener must both be called before the first touch, because the
 * touch handler reads both lateinit fields.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import one.big.R
import com.jaltano.util.resolveThemeColor

class SlideBarView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private lateinit var onTouchingLetterChangedListener: OnTouchingLetterChangedListener
    private val paint: Paint = Paint()
    private lateinit var mTextDialog: TextView
    /**
     * Index of the highlighted letter; -1 means none.
     */
    private var choose = -1

    companion object {
        private var letters = arrayOf(
            "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y",
            "Z", "#"
        )
    }
    fun setTextView(textDialog: TextView) {
        this.mTextDialog = textDialog
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val height = height       // 获取对应宽高
        val width = width
        // Integer division, e.g. a height of 550 gives 550 / 27 = 20px per letter, with the
        // leftover 10px unused at the bottom.
        val singleHeight = height / letters.size    // 获取每一个字母的高度
        for (i in letters.indices) {
            paint.color = context.resolveThemeColor(R.attr.b1_text_white_or_black)
            paint.typeface = Typeface.DEFAULT_BOLD // 设置字体
            paint.isAntiAlias = true               // 设置抗锯齿
            paint.textSize = 40F
            // xPos：横坐标， yPos：纵坐标

            if (i == choose) {
                paint.color = context.resolveThemeColor(R.attr.b1_blue)
                paint.isFakeBoldText = true        // 设置是否为粗体文字
            }
            // Centres each letter horizontally by subtracting half its measured width; yPos is the
            // baseline at the bottom of slot i.
            val xPos = width / 2 - paint.measureText(letters[i]) / 2
            val yPos = (singleHeight * i + singleHeight).toFloat()
            canvas?.drawText(letters[i], xPos, yPos, paint)
            // Resetting clears the highlight colour and fake bold so the next letter starts plain,
            // which is why every attribute is set again on each pass.
            paint.reset()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val y = event.y
        val oldChoose = choose
        val listener = onTouchingLetterChangedListener
        // For example, with a height of 540 a touch at y = 105 gives 105 / 540 * 27 = 5.25, which
        // becomes row 5, "F". Truncation toward zero maps touches just above the top (y > -20
        // here) to row 0.
        val row = (y / height * letters.size).toInt()

        when (action) {
            // Lifting the finger removes the highlight and hides the popup letter.
            MotionEvent.ACTION_UP -> {
                background = ColorDrawable(Color.TRANSPARENT)
                choose = -1
                invalidate()
                mTextDialog.visibility = View.INVISIBLE
            }
            else -> {
                background = ColorDrawable(Color.TRANSPARENT)
                // The listener fires only when the row changes, so dragging within one letter
                // reports it once; rows past the last letter are ignored.
                if (oldChoose != row && row >= 0) {
                    if (row < letters.size) {
                        listener.onTouchingLetterChanged(letters[row])
                        mTextDialog.text = letters[row]
                        mTextDialog.visibility = View.VISIBLE
                        choose = row
                        invalidate()
                    }
                }
            }
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }

    fun setOnTouchingLetterChangedListener(onTouchingLetterChangedListener: OnTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener
    }

    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String)
    }

}
