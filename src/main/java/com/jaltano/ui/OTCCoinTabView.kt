/*
 * A tab item that inflates its own layout and restyles itself on selection. When it is selected,
 * the name text switches to one theme colour and the indicator view becomes visible. When it is
 * not selected, the text uses a grey theme colour and the indicator becomes invisible.
 */
package com.jaltano.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import one.big.R.id as ViewIds
import com.jaltano.util.resolveThemeColor
import one.big.R

class OTCCoinTabView @JvmOverloads constructor(context: Context)
    : FrameLayout(context) {

    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        findViewById<TextView>(ViewIds.name).setTextColor(if (selected) context.resolveThemeColor(R.attr.b1_text_white_or_black) else context.resolveThemeColor(R.attr.b1_text_light_dark_gray))
        // INVISIBLE keeps the indicator's space, so the tab does not change size when the
        // selection changes.
        findViewById<View>(ViewIds.indicator).visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    fun setText(@StringRes textId: Int) {
        findViewById<TextView>(ViewIds.name).setText(textId)
    }

    fun setText(text: String) {
        findViewById<TextView>(ViewIds.name).text = text
    }

    init {
        // Inflating with a null root and then calling addView gives the child FrameLayout's
        // default match-parent layout params. The layout_ size attributes on the root of the
        // inflated XML are not used.
        addView(View.inflate(context, R.layout.row_otc_ads_tab_item, null))
    }
}
