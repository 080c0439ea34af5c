/*
 * Presents a pair's trading limits from a TradeRules model and links to the full rules screen.
 * onCreate sizes the window, fills four rows as "value unit" strings and binds two buttons. Both
 * buttons dismiss. The detail button first starts XNTradeRulesActivity from the owning activity.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.model.TradeRules
import com.jaltano.ui.index.XNTradeRulesActivity
import com.jaltano.util.screenWidth
import one.big.R

class TradeRulesDialog(private val mActivity: BaseActivity, private val xnTradeRules: TradeRules) : Dialog(mActivity, R.style.PXNFormDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_trade_rules_dialog)
        // 76% of the screen width, truncated toward zero; e.g. 1080 px gives 820.8, stored as 820
        // px.
        val width = (screenWidth * 0.76f).toInt()
        val lp = window!!.attributes
        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp

        // Each row joins a value and its unit with one space, e.g. 0.001 and "BTC" give "0.001
        // BTC"; a null part prints as "null".
        findViewById<TextView>(ViewIds.ruleMinQuantity).text = "${xnTradeRules.minQuantity} ${xnTradeRules.minQuantityUnit}"
        findViewById<TextView>(ViewIds.ruleMaxQuantity).text = "${xnTradeRules.maxQuantity} ${xnTradeRules.maxQuantityUnit}"
        findViewById<TextView>(ViewIds.ruleMinPrice).text = "${xnTradeRules.minPrice} ${xnTradeRules.minPriceUnit}"
        findViewById<TextView>(ViewIds.ruleMaxPrice).text = "${xnTradeRules.maxPrice} ${xnTradeRules.maxPriceUnit}"
        findViewById<DittoTextView>(ViewIds.ruleDetail).setOnClickListener { onOpenRulesClick(it) }
        findViewById<DittoTextView>(ViewIds.ruleClose).setOnClickListener { onCloseClick(it) }
    }

    private fun onOpenRulesClick(view: View) {
        // The stored activity, not the dialog, is the context for the new screen, and it is
        // started before the dialog closes.
        mActivity.startActivity(Intent(mActivity, XNTradeRulesActivity::class.java))
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }
}
