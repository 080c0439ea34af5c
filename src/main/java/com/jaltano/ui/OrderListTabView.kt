/*
 * A tab label that enlarges and brightens its single-line, bold, centred text when selected. It
 * switches between 20sp in the primary text colour and 14sp in grey.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import one.big.R
import com.jaltano.util.resolveThemeColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

class OrderListTabView(context: Context) : FrameLayout(context) {
    /**
     * The initial colour and size match the unselected style, so a tab looks right before
     * setSelected is first called.
     */
    private val textView = AppCompatTextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        textSize = 14f
        textColor = context.resolveThemeColor(R.attr.b1_text_light_dark_gray)
        setTypeface(null, Typeface.BOLD)
        includeFontPadding = false
        setGravity(Gravity.CENTER)
        setSingleLine()
    }

    init {
        addView(textView)
    }

    /**
     * View.setSelected calls dispatchSetSelected, so this restyles the label on every selection
     * change of this view. textSize values are in sp.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        if (selected) {
            textView.textColor = context.resolveThemeColor(R.attr.b1_text_white_or_black)
            textView.textSize = 20f
        } else {
            textView.textColor = context.resolveThemeColor(R.attr.b1_text_light_dark_gray)
            textView.textSize = 14f
        }
    }


    fun setText(@StringRes resId: Int) {
        textView.textResource = resId
    }
}
