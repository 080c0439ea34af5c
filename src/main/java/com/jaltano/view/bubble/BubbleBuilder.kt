package com.jaltano.view.bubble

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * Shows a BubbleLayout as a popup next to an anchor view, with its arrow pointing at the anchor.
 * ArrowPosition names the side of the bubble the arrow is on, so BOTTOM puts the bubble above the
 * anchor.
 */
class BubbleBuilder(context: Context?) {

    enum class ArrowPosition { TOP, BOTTOM, LEFT, RIGHT }

    private val context: Context = requireNotNull(context) { "BubbleBuilder needs a context" }
    private var layout: BubbleLayout? = null
    private var adjustToScreen = false
    private var transparentBackground = false
    private var touchThrough = false
    private var dismissOnOutsideTouch = true
    private var offset = 0
    private var position = ArrowPosition.BOTTOM
    private var anchor: View? = null

    fun setBubbleLayout(layout: BubbleLayout): BubbleBuilder = apply { this.layout = layout }

    /** Keeps the bubble inside the screen when the anchor is near an edge. */
    fun setAdjustToScreen(adjust: Boolean): BubbleBuilder = apply { adjustToScreen = adjust }

    /** The window behind the bubble is not dimmed. */
    fun setTransparentBackground(): BubbleBuilder = apply { transparentBackground = true }

    /**
     * touchThrough: touches outside the bubble reach the views below it; dismissOnOutsideTouch: a
     * touch outside the bubble closes it.
     */
    fun setTouchThrough(touchThrough: Boolean, dismissOnOutsideTouch: Boolean): BubbleBuilder = apply {
        this.touchThrough = touchThrough
        this.dismissOnOutsideTouch = dismissOnOutsideTouch
    }

    /** Gap in pixels between the anchor and the arrow tip. */
    fun setOffset(offset: Int): BubbleBuilder = apply { this.offset = offset }

    fun setPosition(position: ArrowPosition): BubbleBuilder = apply { this.position = position }

    fun setAnchorView(anchor: View): BubbleBuilder = apply { this.anchor = anchor }

    fun show(): PopupWindow {
        val content = requireNotNull(layout) { "setBubbleLayout must be called before show" }
        val target = requireNotNull(anchor) { "setAnchorView must be called before show" }
        content.arrowPosition = position
        content.measure(
            View.MeasureSpec.makeMeasureSpec(context.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, !touchThrough)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isOutsideTouchable = dismissOnOutsideTouch
        popup.isClippingEnabled = adjustToScreen
        if (!transparentBackground) popup.elevation = 4 * context.resources.displayMetrics.density
        content.setOnClickListener { popup.dismiss() }

        val location = IntArray(2)
        target.getLocationOnScreen(location)
        val w = content.measuredWidth
        val h = content.measuredHeight
        var x = location[0] + (target.width - w) / 2
        var y = location[1] + (target.height - h) / 2
        when (position) {
            ArrowPosition.BOTTOM -> y = location[1] - h - offset
            ArrowPosition.TOP -> y = location[1] + target.height + offset
            ArrowPosition.RIGHT -> x = location[0] - w - offset
            ArrowPosition.LEFT -> x = location[0] + target.width + offset
        }
        if (adjustToScreen) {
            val screenW = context.resources.displayMetrics.widthPixels
            x = x.coerceIn(0, (screenW - w).coerceAtLeast(0))
            y = y.coerceAtLeast(0)
        }
        popup.showAtLocation(target, Gravity.NO_GRAVITY, x, y)
        return popup
    }
}
