/*
 * A tab built from the row_order_tab_item layout, marking the selected tab with a visible divider
 * and primary text colour.
 */
package com.jaltano.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import one.big.R
import one.big.R.id as ViewIds
import com.jaltano.util.resolveThemeColor
import org.jetbrains.anko.textColor

class OrderTabView(context: Context) : FrameLayout(context) {

    init {
        // Inflated without a parent and then added, so the layout root's XML layout attributes are
        // dropped and the FrameLayout defaults apply.
        View.inflate(context, R.layout.row_order_tab_item, null).also {
            addView(it)
        }
    }

    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        findViewById<TextView>(ViewIds.name).textColor =
            if (selected) context.resolveThemeColor(R.attr.b1_text_white_or_black) else context.resolveThemeColor(
                R.attr.b1_text_light_dark_gray
            )
        // INVISIBLE rather than GONE keeps the divider's space, so the tab height does not jump
        // when selection changes.
        findViewById<View>(ViewIds.tabDivider).visibility =
            if (selected) View.VISIBLE else View.INVISIBLE
    }

    fun setText(@StringRes resId: Int) {
        findViewById<TextView>(ViewIds.name).setText(resId)
    }

    fun setText(text: String) {
        findViewById<TextView>(ViewIds.name).text = text
    }
}
