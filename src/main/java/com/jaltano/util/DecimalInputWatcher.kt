/*
 * Limits an EditText's decimal input to a set number of fraction digits as the user types, cutting
 * extra digits and rewriting the text through replaceText, which also moves the cursor to the end
 * when the field has focus.
 */
package com.jaltano.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

open class DecimalInputWatcher(
    private val inputView: EditText,
    private var scale: Int
) : TextWatcher {

    fun setScale(scale: Int) {
        this.scale = scale
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        var newText = s.toString()
        if (newText.contains(".")) {
            val pointsLength = newText.length - 1 - newText.indexOf(".")
            // With scale 2, 3.14159 is cut to 3.14.
            if (pointsLength > scale) {
                newText = newText.subSequence(0, newText.indexOf(".") + scale + 1).toString()
                replaceText(newText)
            }
            // Scale 0 drops the point too: 1.5 first becomes 1. above, then 1 here.
            if (scale == 0) {
                replaceText(newText.split(".")[0])
            }
        }
        newText = newText.trim()
        // A lone point is rewritten as 0 followed by the point.
        if (newText == ".") {
            replaceText("0$newText")
        }
    }

    protected fun replaceText(text: String) {
        inputView.setText(text)
        if (inputView.hasFocus()) {
            inputView.setSelection(inputView.text!!.length)
        }
    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
