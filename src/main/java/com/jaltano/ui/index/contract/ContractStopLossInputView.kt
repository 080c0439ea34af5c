/*
 * Provides a numeric entry field with minus and plus buttons that move the value by the smallest
 * unit its decimal scale allows. Typed text passes through a TextWatcher. onTextChanged trims
 * extra decimals and fixes a leading dot, and afterTextChanged caps the value and snaps it down to
 * a multiple of the step. Only then is the normalized text passed to textChangeListener. Every
 * correction goes through setText, which rewrites the field and so runs the watcher again until
 * the text is stable. scale must be assigned before any typing or button press, because its setter
 * is the only code that fills minValue.
 */
package com.jaltano.ui.index.contract

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import one.big.R.id as ViewIds
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxFloat
import com.jaltano.view.DiyFontEditTextView
import java.math.BigDecimal
import one.big.R

class ContractStopLossInputView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    /**
     * Step size for the buttons and for snapping, set only by the scale setter; for example, scale
     * 2 gives 0.01 and scale 0 gives 1.
     */
    lateinit var minValue: BigDecimal

    var textChangeListener: ((String) -> Unit)? = null
    /**
     * Number of decimals allowed; a positive value also lets the keyboard enter a decimal point.
     */
    var scale = 0
        set(value) {
            field = value
            findViewById<DiyFontEditTextView>(ViewIds.editText).inputType =
                if (field > 0)
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
                else
                    InputType.TYPE_CLASS_NUMBER
            minValue = BigDecimal.valueOf(1 / Math.pow(10.0, scale.toDouble()))
        }
    /**
     * When true, afterTextChanged rounds typed values down to a multiple of minValue before
     * notifying the listener.
     */
    var handleStepPrice = true

    init {
        View.inflate(context, R.layout.view_contract_stop_loss_input, this)

        val drawable = GradientDrawable()
        drawable.setStroke(1.dpToPx(),
            AppUtils.resolveThemeColor(context, R.attr.b1_edittext_border))
        drawable.cornerRadius = 3.dpToPxFloat()
        setBackground(drawable)

        // Stored in the companion, so every instance shares the theme color resolved by the last
        // one created, and setEnabled paints with it.
        borderColor = AppUtils.resolveThemeColor(context, R.attr.b1_edittext_border)

        findViewById<ImageView>(ViewIds.minusIv).setOnClickListener {
            val inputStr = findViewById<DiyFontEditTextView>(ViewIds.editText).text
            if (inputStr.isNullOrBlank()) return@setOnClickListener

            val input = inputStr.toString()
            // Subtracting only when the value is at least one step keeps the result from going
            // below zero; for example, 0 with step 0.01 is left as is.
            if (BigDecimal(input) >= minValue) {
                setText(BigDecimal(input).subtract(minValue))
            }
        }

        findViewById<ImageView>(ViewIds.plusIv).setOnClickListener {
            val inputStr = findViewById<DiyFontEditTextView>(ViewIds.editText).text
            // An empty field starts at one step, for example 0.01 for scale 2.
            if (inputStr.isNullOrBlank()) {
                setText(minValue)
            } else {
                val input = inputStr.toString()
                setText(BigDecimal(input).add(minValue))
            }
        }

        findViewById<DiyFontEditTextView>(ViewIds.editText).addTextChangedListener(object :
            TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var input = s.toString()
                if (s.contains(".")) {
                    // Counts the digits after the dot and cuts the extras; with scale 2 and
                    // "1.2345" the dot is at 1 and 5-1-1=3 > 2, so the text becomes subSequence(0,
                    // 4) = "1.23".
                    if (input.length - 1 - s.indexOf(".") > scale) {
                        input = input.subSequence(0, s.indexOf(".") + scale + 1).toString()
                        setText(input)
                    }
                    // With no decimals allowed, the dot and anything after it are dropped, so
                    // "12." becomes "12".
                    if (scale == 0) {
                        setText(input.split(".")[0])
                    }
                }

                // A lone dot is turned into "0." so that it parses as a number later.
                if (input.trim().substring(0) == ".") {
                    setText("0" + input.trim())
                }
            }

            override fun afterTextChanged(s: Editable) {
                val text = normalizeText(s)
                // The cap check runs first; its setText re-enters this watcher, which then applies
                // the step check to the capped value.
                if (!text.isNullOrBlank() && BigDecimal(text) > maxValue) {
                    setText(maxValue.toPlainString())
                    return
                }
                if (!text.isNullOrBlank() && handleStepPrice) {
                    // Index 0 is the whole number of steps and index 1 the leftover; "2.35" with
                    // step 0.1 gives 23 and 0.05, so the text is reset to 2.3 and the listener
                    // waits for that pass.
                    val remainderDivide = BigDecimal(text).divideAndRemainder(minValue)
                    if (remainderDivide[1] > BigDecimal.ZERO) {
                        val multiple = remainderDivide[0].multiply(minValue)
                        setText(multiple)
                        return
                    }
                    textChangeListener?.invoke(text)
                    return
                }

                // Reached for blank text or when step snapping is off; blank text is passed on as
                // an empty string.
                textChangeListener?.invoke(text)
            }
        })

    }

    /**
     * Rebuilds the border and repaints the text, hint, unit and both buttons; when disabled, all
     * of them take the shared border color and the buttons stop taking clicks.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        val drawable = GradientDrawable()
        drawable.setStroke(1.dpToPx(), borderColor)
        drawable.cornerRadius = 3.dpToPxFloat()
        setBackground(drawable)

        findViewById<DiyFontEditTextView>(ViewIds.editText).run {
            isEnabled = enabled
            setTextColor(
                if (enabled)
                    AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)
                else
                    borderColor
            );
            setHintTextColor(
                if (enabled)
                    AppUtils.resolveThemeColor(context, R.attr.b1_edit_text_gray)
                else
                    borderColor
            )
        }
        findViewById<TextView>(ViewIds.unitTv).run {
            setTextColor(
                if (enabled)
                    AppUtils.resolveThemeColor(context, R.attr.b1_edit_text_gray)
                else
                    borderColor
            )
        }
        findViewById<ImageView>(ViewIds.minusIv).run {
            isEnabled = enabled
            setImageDrawable(
                if (enabled)
                    ContextCompat.getDrawable(context, R.drawable.ic_minus_dark)
                else
                    AppUtils.tintDrawable(context, R.drawable.ic_minus_dark, borderColor, true)
            )
        }
        findViewById<ImageView>(ViewIds.plusIv).run {
            isEnabled = enabled
            setImageDrawable(
                if (enabled)
                    ContextCompat.getDrawable(context, R.drawable.ic_plus_dark)
                else
                    AppUtils.tintDrawable(context, R.drawable.ic_plus_dark, borderColor, true)
            )
        }
    }

    /**
     * stripTrailingZeros plus toPlainString shows 2.30 as "2.3" and avoids exponent forms such as
     * 1E+1.
     */
    fun setText(value: BigDecimal) {
        setText(value.stripTrailingZeros().toPlainString())
    }

    fun setText(str: String) {
        findViewById<DiyFontEditTextView>(ViewIds.editText).run {
            setText(str)
            // Moving the cursor to the end only while focused leaves the caret after the digits
            // when the watcher corrects text during typing.
            if (hasFocus())
                setSelection(text!!.length)

        }
    }

    fun setHint(str: String) {
        findViewById<DiyFontEditTextView>(ViewIds.editText).hint = str
    }

    fun setUnit(str: String) {
        findViewById<TextView>(ViewIds.unitTv).run {
            text = str
        }
    }

    /**
     * Trimmed current text, with "." or "0." reported as "0"; blank stays blank.
     */
    val inputValue: String get() {
        val editable = findViewById<DiyFontEditTextView>(ViewIds.editText).text!!
        return normalizeText(editable)
    }

    private fun normalizeText(s: Editable): String {
        val editText = s.trim().toString()
        return if (editText == "0." || editText == ".") {
            "0"
        } else {
            editText
        }
    }

    companion object {
        private var borderColor = 0

        private val maxValue = BigDecimal("1000000")
    }

}
