/*
 * Holds an order amount typed either as a contract count or as a coin quantity. Setting mSymbol
 * reads the stored unit type from UnitChangeDialog, then refreshes the unit label and the allowed
 * decimal scale. The text watcher trims input to that scale and passes normalized text to
 * textChangeListener. The unit dropdown opens UnitChangeDialog, and on dismiss changeUnit converts
 * the current value to the chosen unit. mSymbol must be set before the dropdown is tapped, because
 * several paths dereference it with !!.
 */
package com.jaltano.ui.index.contract

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.jaltano.basefex.Symbol
import com.jaltano.util.getCoinUnitText
import java.math.BigDecimal
import kotlinx.android.synthetic.main.view_contract_amount_input.view.*
import one.big.R

class ContractAmountInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    enum class UnitType { CONTRACT, COIN }

    var mSymbol: Symbol? = null
        set(value) {
            field = value
            value ?: return
            // Inverse symbols read a separate stored unit type from the one used by non-inverse
            // symbols.
            mType = if (value.isInverse) UnitChangeDialog.getCoinAmountType() else UnitChangeDialog.getAmountType()
            updateUnitLabel()
            updateScale()
        }
    var mType: UnitType = UnitChangeDialog.getAmountType()
        private set
    var scale: Int = 0

    var textChangeListener: ((String) -> Unit)? = null

    init {
        inflate(context, R.layout.view_contract_amount_input, this)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Keep at most `scale` digits after the decimal point
                var result = s.toString()
                // Example: with scale 2, "1.2345" has 4 digits after the dot, so it is cut to
                // "1.23". Calling setText here runs this watcher again on the shortened text.
                if (result.contains(".") && result.length - 1 - result.indexOf(".") > scale) {
                    result = result.subSequence(0, result.indexOf(".") + scale + 1).toString()
                    this@ContractAmountInputView.setText(result)
                }
                // With scale 0, "12." becomes "12".
                if (scale == 0 && result.contains(".")) {
                    this@ContractAmountInputView.setText(result.split(".")[0])
                }
                // substring(0) is the whole trimmed string, so only a lone "." is turned into
                // "0.".
                if (result.trim().substring(0) == ".") {
                    this@ContractAmountInputView.setText("0" + result.trim())
                }
            }

            override fun afterTextChanged(s: Editable) {
                textChangeListener?.invoke(s.normalizedInput())
                // The size prompt is shown only while the normalized input is blank.
                mSizePrompt.visibility = if (s.normalizedInput().isBlank()) View.VISIBLE else View.GONE
            }
        })
        mUnitDropdown.setOnClickListener {
            UnitChangeDialog(context, mSymbol!!).apply {
                setOnDismissListener {
                    // The stored type is read again after the dialog closes, and changeUnit does
                    // nothing if the type is unchanged.
                    changeUnit(if (mSymbol!!.isInverse) UnitChangeDialog.getCoinAmountType() else UnitChangeDialog.getAmountType())
                }
            }.show()
        }
    }

    private fun updateScale() {
        val symbol = mSymbol ?: return
        // Contracts are whole numbers. For coin amounts, the multiplier's decimal count sets the
        // scale, so a multiplier of "0.001" gives 3.
        scale = when (mType) {
            UnitType.CONTRACT -> 0
            UnitType.COIN -> if (symbol.isInverse) symbol.valuePrecision else BigDecimal(symbol.multiplier).scale()
        }
    }

    fun setText(text: String) {
        editText.setText(text)
        if (editText.hasFocus()) {
            // The caret moves to the end only while the field has focus.
            editText.setSelection(editText.text!!.length)
        }
    }

    private fun updateUnitLabel() {
        mTvAmountUnit.text = when (mType) {
            UnitType.CONTRACT -> context.getString(R.string.contract_per_unit_alias)
            UnitType.COIN -> getCoinUnitText(mSymbol!!)
        }
    }

    private fun changeUnit(newType: UnitType) {
        if (mType == newType) return
        mType = newType
        updateUnitLabel()
        updateScale()
        // scale has already been updated for the new unit, and the division below uses it.
        val current = editText.text!!.normalizedInput()
        // Inverse symbols clear the input instead of converting it.
        if (mSymbol!!.isInverse) {
            setText("")
            return
        }
        if (current.isBlank()) {
            setText("")
            return
        }
        val value = BigDecimal(current)
        val multiplier = BigDecimal(mSymbol!!.multiplier)
        val converted = when (newType) {
            // Example: with a multiplier of 0.01, a value of 1.555 coin becomes 155 contracts,
            // because ROUND_DOWN at scale 0 drops the remainder.
            UnitType.CONTRACT -> value.divide(multiplier, scale, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString()
            // Example: 150 contracts times 0.01 becomes "1.5" coin.
            UnitType.COIN -> value.multiply(multiplier).stripTrailingZeros().toPlainString()
        }
        setText(converted)
    }

    val text: String get() = editText.text!!.normalizedInput()

    private fun Editable.normalizedInput(): String {
        val input = trim().toString()
        // The inputs "0." and "." become "0", so they can be parsed as a number.
        return if (input == "0." || input == ".") "0" else input
    }

}
