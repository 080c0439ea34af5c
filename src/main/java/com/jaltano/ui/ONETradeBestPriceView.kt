/*
 * A small fixed label with a rounded, bordered, theme-coloured background, 10sp text and a preset
 * string resource. All styling is applied once in init.
 */
package com.jaltano.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import one.big.R

class ONETradeBestPriceView @JvmOverloads
constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : androidx.appcompat.widget.AppCompatTextView(context, attrs, defStyle) {

    init {
        background = GradientDrawable().apply {
            setColor(ColorStateList.valueOf(context.resolveThemeColor(R.attr.b1_17blue)))
            cornerRadius = dpToPxFloat(2)
            // The 1dp border uses the same theme colour as the text.
            setStroke(1.dpToPx(), context.resolveThemeColor(R.attr.b1_blue))
        }
        setPadding(5.dpToPx(), 3.dpToPx(), 5.dpToPx(), 3.dpToPx())
        setTextColor(context.resolveThemeColor(R.attr.b1_blue))
        textSize = 10f;
        includeFontPadding = false
        setText(R.string.str_one_trade_exchange_best_price)
    }

}
