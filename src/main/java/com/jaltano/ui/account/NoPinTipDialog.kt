/*
 * Shows a full-width tip dialog at the bottom of the screen with three buttons: two simply close
 * it, and the set-PIN button opens SecurityCenterActivity and then closes it.
 */
package com.jaltano.ui.account

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R
import org.jetbrains.anko.startActivity

class NoPinTipDialog(context: Context) : Dialog(context, R.style.PXNFormDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_no_pin_tip)
        // Window layout is changed only when the dialog has a window; width fills the screen and
        // height follows the content.
        val window = window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        findViewById<TextView>(R.id.btn_ok).setOnClickListener { dismiss() }
        findViewById<DittoTextView>(R.id.tv_not_now).setOnClickListener { dismiss() }
        findViewById<DittoTextView>(R.id.btn_set_pin).setOnClickListener {
            context.startActivity<SecurityCenterActivity>()
            dismiss()
        }
    }
}
