/*
 * Provides a numeric entry field for a trigger price, together with a selector for which price
 * type the trigger follows. Typed text passes through a TextWatcher that trims extra decimals,
 * fixes a leading dot and caps the value, then hands the normalized text to textChangeListener.
 * Corrections go through setText and run the watcher again. Tapping the mode area opens a
 * SingleChoiceDialog of the three PriceType values, and the choice goes to setMode, which stores
 * it in mMode, updates the label and notifies modeChangeListener. There are no step buttons and no
 * rounding to a step size.
 */
package com.jaltano.ui.index.contract

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import one.big.R.id as ViewIds
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxFloat
import com.jaltano.view.DiyFontEditTextView
import java.math.BigDecimal
import one.big.R

class ContractStopLossTriggerInputView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    var textChangeListener: ((String) -> Unit)? = null
    /**
     * Number of decimals allowed; here it only changes the keyboard type, while onTextChanged
     * reads it to trim input.
     */
    var scale = 0
        set(value) {
            field = value
            findViewById<DiyFontEditTextView>(ViewIds.editText).inputType =
                if (field > 0)
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
                else
                    InputType.TYPE_CLASS_NUMBER
        }
    var modeChangeListener: ((PriceType) -> Unit)? = null
    /**
     * setMode is the only shown path that updates both this field and the label, so assigning
     * mMode directly leaves the label and modeChangeListener untouched.
     */
    var mMode: PriceType = PriceType.MARKET_PRICE

    init {
        View.inflate(context, R.layout.view_contract_stop_loss_trigger_input, this)

        val drawable = GradientDrawable()
        drawable.setStroke(1.dpToPx(),
            AppUtils.resolveThemeColor(context, R.attr.b1_edittext_border))
        drawable.cornerRadius = 3.dpToPxFloat()
        setBackground(drawable)

        // Kept in the companion, so it is shared by every instance and holds the color resolved by
        // the last one created; setEnabled paints with it.
        borderColor = AppUtils.resolveThemeColor(context, R.attr.b1_edittext_border)

        findViewById<DiyFontEditTextView>(ViewIds.editText).addTextChangedListener(object :
            TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var input = s.toString()
                if (s.contains(".")) {
                    // With scale 1 and "3.456" the dot is at 1 and 5-1-1=3 > 1, so the text
                    // becomes subSequence(0, 3) = "3.4".
                    if (input.length - 1 - s.indexOf(".") > scale) {
                        input = input.subSequence(0, s.indexOf(".") + scale + 1).toString()
                        setText(input)
                    }
                    // With scale 0 the dot and anything after it are dropped, so "7." becomes "7".
                    if (scale==0) {
                        setText(input.split(".")[0])
                    }
                }

                // A lone dot becomes "0." so that later parsing sees a number.
                if (input.trim().substring(0) == ".") {
                    setText("0" + input.trim())
                }
            }

            override fun afterTextChanged(s: Editable) {
                val text = normalizeText(s)
                // Values above one million are replaced by "1000000"; this setText re-enters the
                // watcher, which then passes the capped text on.
                if (!text.isNullOrBlank() && BigDecimal(text) > maxValue) {
                    setText(maxValue.toPlainString())
                    return
                }

                // Blank text is passed on as an empty string; normalizeText reports "." and "0."
                // as "0".
                textChangeListener?.invoke(text)
            }
        })

        findViewById<FrameLayout>(ViewIds.modeLayout).run {
            setOnClickListener {
                // The second lambda supplies the label shown for each option, and the third
                // receives the chosen value.
                SingleChoiceDialog(context, arrayOf(PriceType.MARKET_PRICE,
                    PriceType.INDEX_PRICE, PriceType.MARK_PRICE), { value ->
                    when (value) {
                        PriceType.MARKET_PRICE -> context.getString(R.string.contract_market_price_str)
                        PriceType.INDEX_PRICE -> context.getString(R.string.contract_index_price)
                        PriceType.MARK_PRICE -> context.getString(R.string.contract_mark_price)
                    }
                }, {
                    setMode(it)
                }, cancelable = false).show()
            }
        }
    }

    /**
     * Disabling paints the text, hint, unit, mode label and arrow with the shared border color and
     * stops the mode area from taking clicks.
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
        // mode
        findViewById<FrameLayout>(ViewIds.modeLayout).run {
            isEnabled = enabled
        }
        findViewById<TextView>(ViewIds.modeTv).run {
            setTextColor(
                if (enabled)
                    AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)
                else
                    borderColor
            )
        }
        findViewById<ImageView>(ViewIds.modeArrowIv).run {
            setImageDrawable(
                if (enabled)
                    ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_grey)
                else
                    AppUtils.tintDrawable(context, R.drawable.ic_arrow_down_grey, borderColor, true)
            )
        }
    }

    /**
     * For example, 2.50 is shown as "2.5", and toPlainString avoids exponent forms.
     */
    fun setText(value: BigDecimal) {
        setText(value.stripTrailingZeros().toPlainString())
    }

    fun setText(str: String) {
        findViewById<DiyFontEditTextView>(ViewIds.editText).run {
            setText(str)
            // The cursor moves to the end only when focused, so corrections made while typing
            // leave the caret after the digits.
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
     * These label strings match the ones in the mode dialog; the listener fires even when the same
     * mode is chosen again.
     */
    fun setMode(mode: PriceType) {
        mMode = mode

        findViewById<TextView>(ViewIds.modeTv).run {
            setText(when (mode) {
                PriceType.MARKET_PRICE -> R.string.contract_market_price_str
                PriceType.INDEX_PRICE -> R.string.contract_index_price
                PriceType.MARK_PRICE -> R.string.contract_mark_price
            })
        }

        modeChangeListener?.invoke(mMode)
    }

    /**
     * Trimmed current text, with "." and "0." reported as "0".
     */
    val inputValue: String get() {
        val editable = findViewById<DiyFontEditTextView>(ViewIds.editText).text!!
        return normalizeText(editable)
    }

    private fun normalizeText(s: Editable): String {
        val editText = s.trim().toString()
        return if (editText=="0." || editText==".") {
            "0"
        } else {
            editText
        }
    }

    companion object {
        private var borderColor = 0

        private val maxValue = BigDecimal("1000000")
    }

    /**
     * Price types the trigger can follow; each one needs a label in both the dialog and setMode,
     * because both use exhaustive when branches.
     */
    enum class PriceType {
        MARKET_PRICE, INDEX_PRICE, MARK_PRICE
    }
}
