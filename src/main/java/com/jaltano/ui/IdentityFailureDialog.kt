/*
 * Shows a dialog listing the reasons an identity check failed, one inflated row per string, in a
 * window of fixed width that closes from its OK button.
 */
package com.jaltano.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.activity.BaseActivity
import com.jaltano.util.getScreenWidth
import com.jaltano.util.inflateFromView
import one.big.R

class IdentityFailureDialog(
    mActivity: BaseActivity,
    private val reasons: List<String>
) : Dialog(mActivity, R.style.PXNFormDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_indentity_failure)
        // Takes 76% of the screen width; e.g. 1080 pixels gives 820 after truncation.
        val width = (getScreenWidth() * 0.76f).toInt()
        window!!.let { window ->
            window.attributes = window.attributes.apply {
                this.width = width
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
        // Rows are appended to reasonLl in list order; an empty list leaves only the layout's
        // static content.
        reasons.forEach { reason ->
            (findViewById<LinearLayout>(one.big.R.id.reasonLl)).let { parent ->
                inflateFromView(parent, R.layout.view_identity_failure_reson).let { view ->
                    view.findViewById<TextView>(one.big.R.id.reasonTv).text = reason
                    parent.addView(view)
                }
            }
        }
        findViewById<DittoTextView>(one.big.R.id.okBtn).setOnClickListener(::onCloseClick)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }
}
