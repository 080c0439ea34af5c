/*
 * Draws a tab item with a token symbol, a name and an indicator. Selection passed down by the tab
 * container is mirrored onto both labels and shows or hides the indicator, and setTokenInfo fills
 * the labels.
 */
package com.jaltano.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import one.big.R

class OTCOneTradeTabView(context: Context) : FrameLayout(context) {
    init {
        addView(View.inflate(context, R.layout.view_one_trade_tab_item, null))
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space, so the tab's height does not change
     * with selection.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        findViewById<DittoTextView>(ViewIds.tabSymbol).apply {
            isSelected = selected
        }
        findViewById<DittoTextView>(ViewIds.tabName).apply {
            isSelected = selected
        }
        findViewById<View>(ViewIds.tabIndicator).apply {
            visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }

    fun setTokenInfo(symbol: String, name: String) {
        findViewById<DittoTextView>(ViewIds.tabSymbol).apply {
            text = symbol
        }
        findViewById<DittoTextView>(ViewIds.tabName).apply {
            text = name
        }
    }
}
