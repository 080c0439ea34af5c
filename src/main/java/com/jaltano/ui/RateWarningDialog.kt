/*
 * Shows a rate or risk notice for one trading pair, with a checkbox and a confirm button.
 * Everything is set up in init, so the views are ready right after construction rather than in
 * onCreate. Confirm may store a flag in Hawk for the pair, then runs the optional callback and
 * closes.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import one.big.R

class RateWarningDialog(context: Context, pairName: String, note: String, riskStr: String, riskWarning: Boolean, private val callback: (() -> Unit)? = null)
    : Dialog(context, R.style.PXNFormDialogTheme) {
    init {
        setContentView(R.layout.view_trading_rate)
        window?.run {
            val lp = attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        }
        // A note that is empty or only whitespace falls back to riskStr, so the text shown is
        // never just blanks from note.
        findViewById<TextView>(ViewIds.tradingRateNote).text = if (note.isBlank()) riskStr else note
        findViewById<DittoTextView>(ViewIds.tradingRateConfirm).setOnClickListener { onConfirmClick(riskWarning, pairName, it) }
    }

    private fun onConfirmClick(riskWarning: Boolean, pairName: String, view: View) {
        // Hawk.put is called only when the box is ticked, with the pair name plus a suffix
        // chosen by riskWarning. The callback and dismiss run either way.
        if (findViewById<CheckBox>(ViewIds.tradingRateCheck).isChecked) {
            if (riskWarning) com.orhanobut.hawk.Hawk.put("${pairName}_risk_warning", true)
            else com.orhanobut.hawk.Hawk.put("${pairName}_rate_showed", true)
        }
        callback?.invoke()
        dismiss()
    }
}
