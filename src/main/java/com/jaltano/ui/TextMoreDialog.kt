/*
 * Shows a title and a block of text in a full-width dialog whose height wraps its content; only
 * the confirm button closes it. All views are filled once in the initializer.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import com.jaltano.util.hide
import one.big.R

class TextMoreDialog(context: Context, title: String, content: String) : Dialog(context, R.style.PXNFormDialogTheme) {

    init {
        setContentView(R.layout.view_txt_more)
        window?.attributes?.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT

        findViewById<TextView>(ViewIds.txt_title).text = title
        // Only an empty title hides the title view; a title made of spaces is still shown.
        if (title.isEmpty())
            findViewById<TextView>(ViewIds.txt_title).hide()
        findViewById<TextView>(ViewIds.txt_content).text = content
        findViewById<DittoTextView>(ViewIds.txt_confirm).setOnClickListener { onCloseClicked(it) }

    }

    private fun onCloseClicked(v: View) {
        dismiss()
    }
}
