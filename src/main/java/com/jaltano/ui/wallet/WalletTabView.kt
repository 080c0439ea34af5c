/*
 * Renders one wallet tab as a single centred, bold, single-line label that fills the frame and
 * restyles itself when its selection changes.
 */
package com.jaltano.ui.wallet

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import com.jaltano.util.AppUtils
import one.big.R
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
class WalletTabView(context: Context) : FrameLayout(context) {

    /**
     * Starts in the unselected style: gray text at 16sp.
     */
    private val label: AppCompatTextView = AppCompatTextView(context).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        textSize = 16f
        textColor = AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)
        setTypeface(null, Typeface.BOLD)
        includeFontPadding = false
        gravity = Gravity.CENTER
        setSingleLine()
    }

    /**
     * The tab layout marks the selected tab view through setSelected, which ends up here. A
     * selected tab gets the white-or-black colour at 20sp, and any other tab goes back to gray at
     * 16sp.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        label.textColor = (if (selected) AppUtils.resolveThemeColor(getContext(), R.attr.b1_text_white_or_black) else AppUtils.resolveThemeColor(getContext(), R.attr.b1_text_light_dark_gray))
        label.textSize = if (selected) 20f else 16f
    }

    fun setText(@StringRes resId: Int) { label.textResource = resId }

    init {
        addView(label)
    }
}
