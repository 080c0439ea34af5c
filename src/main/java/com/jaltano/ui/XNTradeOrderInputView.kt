/*
 * A numeric entry row with minus and plus buttons around a text field, keeping what is typed
 * within a decimal scale, an optional upper cap and an optional step grid. Typed or set text
 * passes through onTextChanged, which trims extra fraction digits and a bare ".", and then
 * afterTextChanged, which applies the cap, snaps to the step, notifies textChangeListener and
 * toggles the hint. Every setText here goes back through the same watcher. Assign scale or
 * minValue before any step or snap runs, because minValue is lateinit.
 */
package com.jaltano.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.jaltano.util.decimalValue
import com.jaltano.util.dp
import com.jaltano.util.getNormalizedText
import com.jaltano.util.isPositive
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.toBigOrDefault
import com.jaltano.view.DiyFontEditTextView
import com.jaltano.view.DiyFontTextView
import java.math.BigDecimal
import kotlin.math.pow
import one.big.R

class XNTradeOrderInputView : RelativeLayout {

    companion object {

        // 输入值上限
        private val MAX_VALUE = "1000000".toBigDecimal()

        /**
         * Subtracts one step. A value already below minValue is left alone. A value equal to
         * minValue may step down to zero.
         */
        private fun stepDown(input: XNTradeOrderInputView, v: View) {
            val value = input.findViewById<DiyFontEditTextView>(one.big.R.id.editText).text?.getNormalizedText() ?: ""

            if (value.isBlank()) {
                return
            }

            val valueBigDecimal = toBigOrDefault(value)
            if (valueBigDecimal < input.minValue) {
                return
            }

            // For example, with scale 2 and "1.50", the ulp is 0.01, giving 1.49. With "1.5", the
            // ulp is 0.1, giving 1.4.
            val subValue = if (input.intelligenceMinValue) valueBigDecimal.ulp() else input.minValue
            input.setText((valueBigDecimal - subValue).toPlainString())
        }

        /**
         * Adds one step. An empty field starts at minValue.
         */
        private fun stepUp(input: XNTradeOrderInputView, v: View) {
            val value = input.findViewById<DiyFontEditTextView>(one.big.R.id.editText).text?.getNormalizedText() ?: ""

            if (value.isBlank()) {
                // The BigDecimal overload strips trailing zeros, so a minValue of 1.0 (scale 0) is
                // shown as "1".
                input.setText(input.minValue)
                return
            }

            val valueBigDecimal = toBigOrDefault(value)
            val addValue = if (input.intelligenceMinValue) valueBigDecimal.ulp() else input.minValue
            input.setText((valueBigDecimal + addValue).toPlainString())
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_trade_order_input, this)

        // The rounded, theme-coloured background is skipped in the layout editor preview.
        if (!isInEditMode) {
            background = GradientDrawable().apply {
                this.color = ColorStateList.valueOf(context.resolveThemeColor(R.attr.b1_28323C_F4F6F9))
                this.cornerRadius = 3.dp.toFloat()
            }
        }

        findViewById<ImageView>(one.big.R.id.minusButton).setOnClickListener {
            stepDown(this, it)
        }

        findViewById<ImageView>(one.big.R.id.plusButton).setOnClickListener {
            stepUp(this, it)
        }

        findViewById<DiyFontEditTextView>(one.big.R.id.editText).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // A nested setText has replaced the text already and handled it.
                        if (s !== findViewById<DiyFontEditTextView>(one.big.R.id.editText).text) return
                        // Over-cap, snapped and passing values each reach the listener only once
                        // the text is final, through the nested setText calls below.
                        val inputValue = s.getNormalizedText()
                        // 超过上限时重置为上限
                        if (maxValueLimit && inputValue.isNotBlank() && toBigOrDefault(inputValue) > MAX_VALUE) {
                            setText(MAX_VALUE.toPlainString())
                            return
                        }

                        // Blank input, or input with step snapping turned off, goes straight to
                        // the listener without any grid check.
                        if (inputValue.isBlank() || !handleStepPrice) {
                            this@XNTradeOrderInputView.textChangeListener?.invoke(inputValue)
                        } else {
                            val newPriceBD = inputValue.toBigDecimal()
                            // For example, 1.23 with minValue 0.05 gives a quotient of 24 and a
                            // remainder of 0.03. The text becomes 1.20, shown as "1.2", and the
                            // nested pass notifies the listener. Only a positive remainder
                            // triggers snapping.
                            val (quotient, mod) = newPriceBD.divideAndRemainder(this@XNTradeOrderInputView.minValue)
                            if (mod > BigDecimal.ZERO) {
                                setText(quotient * this@XNTradeOrderInputView.minValue)
                            } else {
                                this@XNTradeOrderInputView.textChangeListener?.invoke(inputValue)
                            }
                        }
                        // The trick hint shows only while the field is empty and a non-blank hint
                        // was set.
                        findViewById<DiyFontTextView>(one.big.R.id.trickHintText).visibility = if (inputValue.isBlank() && trickHintShown) View.VISIBLE else View.GONE
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        var str = s.toString()
                        if (str.contains(".")) {
                            // This truncates rather than rounds. With scale 2, "3.14159" becomes
                            // "3.14".
                            if (str.length - 1 - str.indexOf(".") > scale) {
                                str = str.subSequence(0, str.indexOf(".") + scale + 1).toString()
                                setText(str)
                            }
                            // With scale 0, the decimal point and everything after it are dropped,
                            // so "12." becomes "12".
                            if (scale == 0) {
                                setText(str.split(".")[0])
                            }
                        }
                        // A lone "." is completed to "0.".
                        if (str.trim() == ".") {
                            setText("0" + str.trim())
                        }
                    }
                })
    }

    /**
     * Receives the normalized text after the cap and step snapping have settled.
     */
    var textChangeListener: ((String) -> Unit)? = null

    /**
     * When true, typed values are snapped down to a multiple of minValue.
     */
    var handleStepPrice: Boolean = false

    // 为 true 时按当前值的最小单位(ulp)步进，否则按 minValue 步进
    var intelligenceMinValue: Boolean = false

    /**
     * This flag is read only on the next text change. setTrickHint does not change visibility
     * itself.
     */
    private var trickHintShown = false

    /**
     * 输入的值是否有效
     */
    val isInputValid
        get() = findViewById<DiyFontEditTextView>(one.big.R.id.editText).isPositive()

    /**
     * 精度位
     */
    var scale: Int = 0
        set(value) {
            field = value
            // 精度不为0使用可输入小数点的键盘
            with(findViewById<DiyFontEditTextView>(one.big.R.id.editText)) {
                // The decimal keyboard is offered only when scale is above zero.
                inputType = if (value > 0) {
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                } else {
                    InputType.TYPE_CLASS_NUMBER
                }
            }
            // Derives the step as 1/10^scale, so scale 2 gives 0.01 and scale 0 gives 1.0. Note
            // that this overwrites any minValue assigned earlier.
            minValue = BigDecimal.valueOf(1 / 10.0.pow(value))
        }

    /**
     * Serves as the button step, the lower bound for stepping down and the snapping grid. It can
     * also be assigned directly to a value that is not a power of ten.
     */
    lateinit var minValue: BigDecimal

    var maxValueLimit = false

    fun getDecimalValue() = findViewById<DiyFontEditTextView>(one.big.R.id.editText).decimalValue

    /**
     * For example, 1.50 is shown as "1.5".
     */
    fun setText(b: BigDecimal) {
        setText(b.stripTrailingZeros().toPlainString())
    }

    fun setText(text: String) {
        findViewById<DiyFontEditTextView>(one.big.R.id.editText).setText(text)
    }

    fun setHint(hint: String) {
        findViewById<DiyFontEditTextView>(one.big.R.id.editText).hint = hint
    }

    /**
     * Stores the hint text and records whether it is non-blank, for use by the watcher.
     */
    fun setTrickHint(hint: String) {
        findViewById<DiyFontTextView>(one.big.R.id.trickHintText).text = hint
        trickHintShown = hint.isNotBlank()
    }

    /**
     * Reads the live field through the same normalization that the watcher applies.
     */
    val inputValue: String get() = findViewById<DiyFontEditTextView>(one.big.R.id.editText).text!!.getNormalizedText()
}
