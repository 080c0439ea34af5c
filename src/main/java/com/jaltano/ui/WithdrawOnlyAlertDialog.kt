/*
 * Shows a fixed withdraw-only notice that neither the back key nor an outside touch can close. The
 * OK button stores a flag in Hawk and then dismisses.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import one.big.R
import org.jetbrains.anko.textResource

class WithdrawOnlyAlertDialog(context: Context) : Dialog(context, R.style.PXNFormDialogTheme) {

    init {
        setContentView(R.layout.view_com_alert_dialog)
        window?.attributes?.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(ViewIds.com_content).textResource = R.string.withdraw_only_alert
        findViewById<DittoTextView>(ViewIds.com_confirm).setOnClickListener { onOkClicked(it) }
    }

    private fun onOkClicked(v : View) {
        // Remember that the alert has been shown
        com.orhanobut.hawk.Hawk.put("withdraw_only_showed", true)
        dismiss()
    }
}
