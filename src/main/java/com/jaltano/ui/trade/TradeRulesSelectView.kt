/*
 * A radio group that turns a list of strings into single-line, pill-style buttons, checks the
 * first one, and passes the checked button's string to onItemSelectedListener. setData rebuilds
 * all children from scratch. The change listener installed in init finds the checked view by id
 * and reads back the string stored in its tag.
 */
package com.jaltano.ui.trade

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Space
import androidx.core.content.ContextCompat
import one.big.R
import org.jetbrains.anko.dip

class TradeRulesSelectView(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {

    /**
     * Receives the tag string of the newly checked button. If it is set before setData runs, it
     * also fires for the automatic first selection.
     */
    var onItemSelectedListener: ((symbol: String) -> Unit)? = null
    var assetSymbol: String = ""

    init {
        setOnCheckedChangeListener { _, checkedId ->
            dispatchCheckedChange(checkedId)
        }
    }

    fun setData(addresses: List<String>) {
        removeAllViews()
        var firstBtn: RadioButton? = null
        // For ["A","B","C"] the children become A, Space, B, Space, C, and A ends up checked.
        addresses.forEachIndexed { i: Int, addr: String ->
            createRadioButton(addr).also {
                it.tag = addr
                if (i == 0) {
                    firstBtn = it
                }
                addView(it)
            }
            // Spacers go only between buttons, never after the last one.
            if (i < addresses.size - 1) {
                addView(Space(context).also {
                    it.layoutParams = LayoutParams(0, 0)
                })
            }
        }
        // The first button is checked after all children are added, so the group's listener
        // reports the first string. An empty list leaves nothing checked and triggers no callback.
        firstBtn?.isChecked = true
    }

    private fun createRadioButton(text: String): RadioButton {
        return RadioButton(context).also {
            // A unique id is required because the group tracks the checked child by id, and
            // dispatchCheckedChange looks the view up by that id.
            it.id = View.generateViewId()
            it.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, context.dip(8), 0)
            }
            it.text = text
            it.textSize = 12f
            it.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_trade_rules_item_text_color))
            it.setSingleLine()
            it.setPadding(context.dip(7), context.dip(4), context.dip(7), context.dip(4))
            it.gravity = Gravity.CENTER
            // Removing the radio circle leaves the background selector as the only visual sign of
            // selection.
            it.setButtonDrawable(0)
            it.setBackgroundResource(R.drawable.bg_trade_rules_select_view)
        }
    }

    private fun dispatchCheckedChange(checkedId: Int) {
        // The cast relies on the tag set in setData, which holds the button's own string.
        onItemSelectedListener?.invoke(findViewById<View>(checkedId).tag as String)
    }
}
