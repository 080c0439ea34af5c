/*
 * A seek bar that draws three small round markers on its track, at the start, at progress 9 and at
 * the end. They use one bitmap when the bar is enabled and another when it is disabled. Disabling
 * the bar also resets it to 0 and switches to a disabled thumb. After the markers are drawn, the
 * thumb is drawn again so that it appears above them.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.AbsSeekBar
import com.jaltano.util.dpToPxFloat
import one.big.R

class ContractLeverageSeekBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : androidx.appcompat.widget.AppCompatSeekBar(context, attrs, defStyleAttr) {

    private val indicatorBitmap = (context.getDrawable(R.drawable.ic_seek_bar_indicator) as BitmapDrawable).bitmap
    private val disabledIndicatorBitmap = (context.getDrawable(R.drawable.ic_seek_bar_indicator_disable) as BitmapDrawable).bitmap

    /**
     * One indicator size is used for both width and height. Each marker is centred on its x
     * position by subtracting half of this size.
     */
    private val indicatorSize = dpToPxFloat(10)
    private val indicatorRect = RectF(0f, 0f, indicatorSize, indicatorSize)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (!enabled) {
            // A disabled bar is always reset to the left end before its thumb changes to the
            // disabled drawable.
            progress = 0
            thumb = context.getDrawable(R.drawable.ic_seekbar_thumb_disable)
        } else {
            thumb = context.getDrawable(R.drawable.ic_seekbar_thumb)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // start
        indicatorRect.left = paddingStart.toFloat() - indicatorSize / 2
        // The marker is centred vertically in the view, whatever the padding.
        indicatorRect.top = (height - indicatorSize) / 2
        indicatorRect.right = indicatorRect.left + indicatorSize
        indicatorRect.bottom = indicatorRect.top + indicatorSize
        canvas.drawBitmap(if (isEnabled) indicatorBitmap else disabledIndicatorBitmap, null, indicatorRect, null)
        // progress 9
        indicatorRect.left = paddingStart + (width - paddingStart - paddingEnd) * (9f / max)  - indicatorSize / 2
        indicatorRect.top = (height - indicatorSize) / 2
        indicatorRect.right = indicatorRect.left + indicatorSize
        indicatorRect.bottom = indicatorRect.top + indicatorSize
        canvas.drawBitmap(if (isEnabled) indicatorBitmap else disabledIndicatorBitmap, null, indicatorRect, null)
        // end
        indicatorRect.left = width - paddingEnd - indicatorSize / 2
        indicatorRect.top = (height - indicatorSize) / 2
        indicatorRect.right = indicatorRect.left + indicatorSize
        indicatorRect.bottom = indicatorRect.top + indicatorSize
        canvas.drawBitmap(if (isEnabled) indicatorBitmap else disabledIndicatorBitmap, null, indicatorRect, null)
        try {
            // super.onDraw has already drawn the thumb under the markers. Calling AbsSeekBar's
            // private drawThumb by reflection draws it again on top. If the lookup or call fails,
            // the error is only printed, and the markers may cover the thumb.
            val method = AbsSeekBar::class.java.getDeclaredMethod("drawThumb", Canvas::class.java)
            method.isAccessible = true
            method.invoke(this, canvas)
        }catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
