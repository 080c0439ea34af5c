/*
 * A rounded, theme-coloured numeric input box that limits how many decimal digits can be typed,
 * can clamp the value to one million, and reports a normalized string to a listener. Each edit
 * first passes through onTextChanged, which truncates extra decimals by calling this view's
 * setText, so the edit re-enters the watcher with the corrected text. afterTextChanged then
 * clamps, notifies textChangeListener and shows the overlay hint only while the box is empty. The
 * watcher reads scale, maxValueLimit and hasTrickHint on every change, so they apply from the next
 * edit after they are set.
 */
package com.jaltano.ui

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import one.big.R.id as ViewIds
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import com.jaltano.view.DiyFontEditTextView
import com.jaltano.view.DiyFontTextView
import one.big.R
import java.math.BigDecimal
import android.content.Context

/**
 * 合约输入控件
 * int scale 精确到的小数点后位数 0：无小数点
 * textChangeListener 输入监听器
 */
class ContractInputView @JvmOverloads

/**
 * currentText: 输入框当前文字
 * 截取输入部分
 * 如：int scale is 0 输入：11，返回结果_11
 * 23.2 返回23
 * 2 返回2
 * 2. 返回2
 **/

constructor(context: Context, attrs: AttributeSet? = null,
            defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_trade_contract_input, this)
        background = GradientDrawable().apply {
            cornerRadius = dpToPxFloat(3)
            // The fill colour comes from a theme attribute, so it follows the current theme when
            // the view is created.
            setColor(ColorStateList.valueOf(context.resolveThemeColor(R.attr.b1_28323C_F4F6F9)))
        }
        findViewById<DiyFontEditTextView>(ViewIds.editText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // A nested setText has already replaced this buffer and reported its value.
                if (s !== findViewById<DiyFontEditTextView>(ViewIds.editText).text) return
                val inputValue = s.normalizeInput()
                // The value is normalized first, so "." and "0." compare as 0. An empty box skips
                // the comparison because it cannot be parsed as a BigDecimal.
                if (maxValueLimit && inputValue.isNotBlank() && inputValue.toBigDecimal() > MAX_VALUE) {
                    // Writing the cap back starts a nested pass through the watcher, and that pass
                    // reports 1000000. Returning here keeps the listener from also receiving the
                    // out-of-range value.
                    this@ContractInputView.setText(MAX_VALUE.toPlainString())
                    return
                }
                textChangeListener?.invoke(inputValue)
                findViewById<DiyFontTextView>(ViewIds.tv_input_hint).visibility =
                        if (inputValue.isBlank() && hasTrickHint) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var currentText: String = s.toString()

                if (currentText.contains(".")) {
                    // This counts the digits after the first dot and compares them with scale. For
                    // example, with scale 2, "3.14159" has 5 digits after the dot, so it is cut to
                    // subSequence(0, 1+2+1) = "3.14".
                    if (currentText.length - 1 - currentText.indexOf(".") > scale) {
                        currentText = currentText.subSequence(0, currentText.indexOf(".") + scale + 1).toString()
                        // This resolves to the outer ContractInputView.setText, so the cursor also
                        // moves to the end while the field has focus.
                        setText(currentText)
                    }
                    if (scale == 0) {
                        // With scale 0 no dot may stay. For example, "11." becomes "11", and
                        // "11.5" is first cut to "11." above and then becomes "11" here.
                        setText(currentText.split(".")[0])
                    }
                }

                // 只输入"."时补全为"0."
                if ("." == currentText.trim()) {
                    setText("0" + currentText.trim())
                }

            }
        })

    }

    fun setInputGravity(gravity: Int) {
        findViewById<DiyFontEditTextView>(ViewIds.editText).gravity = gravity
        findViewById<DiyFontTextView>(ViewIds.tv_input_hint).gravity = gravity
    }

    // This is the number of digits allowed after the dot. The default 0 removes the dot
    // altogether.
    var scale: Int = 0
    var maxValueLimit = false
    private var hasTrickHint: Boolean = false
    fun setText(b: BigDecimal) {
        // stripTrailingZeros plus toPlainString shows 1.500 as "1.5" and 1E+2 as "100", never in
        // exponent form.
        setText(b.stripTrailingZeros().toPlainString())
    }

    fun setText(text: String) {
        findViewById<DiyFontEditTextView>(ViewIds.editText).setText(text)
        // The cursor moves to the end only when the field has focus. This keeps typing continuing
        // after a truncated value without taking the cursor from an unfocused field.
        if (findViewById<DiyFontEditTextView>(ViewIds.editText).hasFocus()) {
            findViewById<DiyFontEditTextView>(ViewIds.editText).setSelection(findViewById<DiyFontEditTextView>(ViewIds.editText).text!!.length)
        }
    }

    fun setHint(hint: String) {
        findViewById<DiyFontEditTextView>(ViewIds.editText).hint = hint
    }

    fun setTrickHint(hint: String) {
        findViewById<DiyFontTextView>(ViewIds.tv_input_hint).text = hint
        // A blank hint turns off the overlay, so afterTextChanged keeps it hidden even when the
        // box is empty.
        hasTrickHint = hint.isNotBlank()
    }

    val inputValue: String
        get() {
            // This is the same normalization that the listener receives, so "." or "0." reads as
            // "0", and surrounding spaces are removed.
            return findViewById<DiyFontEditTextView>(ViewIds.editText).text!!.normalizeInput()
        }

    var textChangeListener: ((String) -> Unit)? = null

    private fun Editable.normalizeInput(): String {
        // The input is trimmed before matching. Any other text, including an empty string, is
        // returned unchanged.
        return when (val input = this.trim().toString()) {
            "0." -> {
                "0"
            }
            "." -> {
                "0"
            }
            else -> {
                input
            }
        }

    }

    companion object {
        private val MAX_VALUE = "1000000".toBigDecimal()
    }

}
