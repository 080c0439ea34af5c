/*
 * Provides a numeric input field with a title, an error label, a clear icon and optional
 * secondary, unit, action and price texts around an EditText. The constructor reads styled
 * attributes to set the hint, length limit, keyboard type, clear-icon behaviour and which child
 * views each display mode shows. Each edit passes through MTextWatcher, which toggles the clear
 * icon, drops signs that are not first, trims decimals beyond scale and adds leading zeros. It
 * does this by calling setText again, and it then hands the normalized text from getText to
 * textChangeListener. The watcher reads the shared fields scale and clearEnabled, so scale must be
 * assigned before typing or before minValue is read.
 */
package com.jaltano.ui.merchants

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.danielstudio.lib.ditto.DittoRelativeLayout
import com.jaltano.util.AppUtils
import java.math.BigDecimal
import kotlin.math.pow
import one.big.R

class InputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set by setError and applyErrorState; nothing in this class reads it back.
     */
    private var error       = false
    private var errorText   : String ? = null
    /**
     * Counts the allowed digits after the point. The default of 0 makes the watcher strip any
     * typed point.
     */
    var scale       = 0
        set(value) {
            field = value
            // Smallest step at this scale. For example, scale 2 gives 1/100.0 = 0.01, and scale 0
            // gives 1.0.
            minValue = BigDecimal.valueOf(1 / 10.0.pow(scale.toDouble()))
        }
    private var clearEnabled    = true//是否显示清除文本按钮
    private var decimalInput = true//为false时允许输入正负号
    private var displayMode = 0
    /**
     * Assigned only by the scale setter, so reading it before scale is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var minValue: BigDecimal
    /**
     * Called once per afterTextChanged with the normalized text. Nested setText calls from the
     * watcher fire it again.
     */
    var textChangeListener : ((String) -> Unit)? = null

    init {
        inflate(context, R.layout.view_input, this)
        val styledAttributes = context.obtainStyledAttributes(
            attrs, R.styleable.InputView)
        findViewById<EditText>(R.id.inputEdit).hint = styledAttributes.getString(0)
        // A negative or missing length attribute leaves the filters untouched. Otherwise the
        // filters are replaced by a single length filter.
        styledAttributes.getInt(1, -1).takeIf { it > -1 }?.run {
            findViewById<EditText>(R.id.inputEdit)
                .filters = arrayOf(InputFilter.LengthFilter(this))
        }
        // When index 4 is true the field accepts whole numbers only, and the block further down
        // skips its decimal and sign input types.
        if (styledAttributes.getBoolean(4, false)) {
            findViewById<EditText>(R.id.inputEdit).inputType = InputType.TYPE_CLASS_NUMBER
        }
        clearEnabled = styledAttributes.getBoolean(6, true)
        findViewById<ImageView>(R.id.clearIcon)
                .setImageDrawable(AppUtils.themedDrawable(context,
                    R.drawable.ic_close_tiny,
                    context.resources.getColor(R.color.gray_C7D2DC_light),
                    context.resources.getColor(R.color.gray_52616D_dark)))

        // Only modes 1, 2 and 3 change visibility. Any other value keeps the visibilities from the
        // inflated layout.
        displayMode = styledAttributes.getInt(5, 0)
        when (displayMode) {
            1 -> {
                findViewById<TextView>(R.id.secondaryText).visibility = View.GONE
                findViewById<ImageView>(R.id.secondaryImage).visibility = View.GONE
                findViewById<EditText>(R.id.inputEdit).visibility = View.VISIBLE
                findViewById<TextView>(R.id.standardPriceText).visibility = View.GONE
                findViewById<View>(R.id.separatorView).visibility = View.GONE
                findViewById<TextView>(R.id.rightActionText).visibility = View.GONE
                findViewById<TextView>(R.id.rightUnitText).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iconImage).visibility = View.GONE
            }
            2 -> {
                //二级文本
                findViewById<TextView>(R.id.secondaryText).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.secondaryImage).visibility = View.VISIBLE
                findViewById<EditText>(R.id.inputEdit).visibility = View.VISIBLE
                findViewById<TextView>(R.id.standardPriceText).visibility = View.GONE
                findViewById<View>(R.id.separatorView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rightActionText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rightUnitText).visibility = View.GONE
                findViewById<ImageView>(R.id.iconImage).visibility = View.GONE
            }
            3 -> {
                //插入图标
                findViewById<TextView>(R.id.secondaryText).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.secondaryImage).visibility = View.GONE
                findViewById<EditText>(R.id.inputEdit).visibility = View.GONE
                findViewById<TextView>(R.id.standardPriceText).visibility = View.VISIBLE
                findViewById<View>(R.id.separatorView).visibility = View.GONE
                findViewById<TextView>(R.id.rightActionText).visibility = View.GONE
                findViewById<TextView>(R.id.rightUnitText).visibility = View.GONE
                findViewById<ImageView>(R.id.iconImage).visibility = View.VISIBLE
            }
        }

        //设置标题内容, 为空时则隐藏组件
        styledAttributes.getString(7).takeIf { !it.isNullOrBlank() } ?.let {
            findViewById<TextView>(R.id.titleText).text = it
            findViewById<TextView>(R.id.titleText).visibility = View.VISIBLE
        } ?: kotlin.run {
            findViewById<TextView>(R.id.titleText).visibility = View.GONE
        }

        // The label text is fixed here. applyErrorState shows the label only when this text is
        // non-blank.
        errorText = styledAttributes.getString(2)
        findViewById<TextView>(R.id.errorLabel).text = errorText
        decimalInput = styledAttributes.getBoolean(3, true)
        if (!styledAttributes.getBoolean(4, false))
            // The input-type flags are distinct bits, so adding them works like or-ing them
            // together.
            findViewById<EditText>(R.id.inputEdit).inputType =
                if (decimalInput) InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL
                else InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED
        // Every attribute is read before this call, because the TypedArray must not be used after
        // it is recycled.
        styledAttributes.recycle()

        findViewById<EditText>(R.id.inputEdit).onFocusChangeListener = FocusChangeListener(this)
        findViewById<EditText>(R.id.inputEdit).addTextChangedListener(MTextWatcher(this))

        findViewById<ImageView>(R.id.clearIcon).setOnClickListener(ClearClick(this))
    }

    /**
     * Records the flag only. Use applyErrorState to also change the background and the label.
     */
    fun setError(f : Boolean) {
        error = f
    }

    /**
     * When the error is cleared, the background depends on current focus, so calling this while
     * focused restores the focused look.
     */
    fun applyErrorState(f : Boolean) {
        error = f
        if (f) {
            findViewById<DittoRelativeLayout>(R.id.inputContainer)
                .background = ContextCompat.getDrawable(context, R.drawable.bg_common_input_error)
            findViewById<TextView>(R.id.errorLabel)
                .visibility = if (errorText.isNullOrBlank()) View.GONE else View.VISIBLE
        } else {
            findViewById<DittoRelativeLayout>(R.id.inputContainer)
                .background = if (findViewById<EditText>(R.id.inputEdit).hasFocus())
                    ContextCompat.getDrawable(context, R.drawable.bg_common_input_focused)
                else ContextCompat.getDrawable(context, R.drawable.bg_common_input_normal)
            findViewById<TextView>(R.id.errorLabel).visibility = View.GONE
        }
    }

    fun setStandardPrice(text : String) {
        if (text.isNotBlank()) {
            findViewById<TextView>(R.id.standardPriceText).text = text
            findViewById<TextView>(R.id.standardPriceText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.standardPriceText).visibility = View.GONE
        }
    }

    fun setRightActionText(text : String) {
        if (text.isNotBlank()) {
            findViewById<TextView>(R.id.rightActionText).text = text
            findViewById<TextView>(R.id.rightActionText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.rightActionText).visibility = View.GONE
        }
    }

    /**
     * Modes 2 and 3 set the text differently. In other modes the view is shown with whatever text
     * it already has.
     */
    fun setSecondaryText(text : String, unit : String ?) {
        if (text.isNotBlank()) {
            when(displayMode) {
                2 -> findViewById<TextView>(R.id.secondaryText).text = text
                3 -> {
                    //text-内容,unit-单位
                    findViewById<TextView>(R.id.secondaryText).text = buildHtmlLabel(text, unit)
                }
            }
            findViewById<TextView>(R.id.secondaryText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.secondaryText).visibility = View.GONE
        }
    }

    fun setRightUnitText(text : String) {
        if (text.isNotBlank()) {
            findViewById<TextView>(R.id.rightUnitText).text = text
            findViewById<TextView>(R.id.rightUnitText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.rightUnitText).visibility = View.GONE
        }
    }

    fun setTitle(@StringRes resId : Int) {
        findViewById<TextView>(R.id.titleText).setText(resId)
    }

    fun setHint(@StringRes resId : Int) {
        findViewById<EditText>(R.id.inputEdit).setHint(resId)
    }

    /**
     * setText moves the cursor to the start, so a focused field gets its cursor put back at the
     * end.
     */
    fun setText(text : String) {
        findViewById<EditText>(R.id.inputEdit).setText(text)
        if (findViewById<EditText>(R.id.inputEdit).hasFocus()) {
            findViewById<EditText>(R.id.inputEdit).setSelection(findViewById<EditText>(R.id.inputEdit).text.length)
        }
    }

    /**
     * Returns normalized text, so "." or "-." come back as "0" and misplaced signs are removed.
     */
    fun getText() : String {
        return findViewById<EditText>(R.id.inputEdit).text.toString().run { normalizeNumber(this) }
    }

    /**
     * Whitespace-only input counts as no text.
     */
    fun hasText() : Boolean {
        findViewById<EditText>(R.id.inputEdit).text.run {
            if (this.isNullOrBlank()) return false
            return true
        }
    }

    /**
     * 过滤输入字符串, 仅允许在首位包含 - +
     * */
    private fun keepLeadingSign(s : String) : String {
        var output = ""
        for (i in 0..s.lastIndex) {
            val char = "${s[i]}"
            if ((char in "-+" && i > 0).not())
                output += char
        }
        return output
    }

    /**
     * Trims, removes any '+' or '-' after the first character, and then maps a bare point form to
     * "0". For example, " 1-2 " becomes "12", and "-." becomes "0".
     */
    private fun normalizeNumber(s : String) : String {
        val trimmed = s.trim()
        val firstSymbolsVaildStr = trimmed.let { st ->
            var output = ""
            for (i in 0..st.lastIndex) {
                val char = "${st[i]}"
                if ((char in "-+" && i > 0).not())
                    output += char
            }
            return@let output
        }
        // Inputs such as "0.5" or "-3" pass through unchanged. Only these four exact strings are
        // collapsed.
        return when (firstSymbolsVaildStr) {
            ".", "-.", "0.", "+." -> "0"
            else -> firstSymbolsVaildStr
        }
    }

    /**
     * The text is drawn in one theme colour and the unit in another, separated by a non-breaking
     * space. A null unit leaves only the space.
     */
    private fun buildHtmlLabel(text : String, unit : String?) : Spanned {
        // text and unit are inserted unescaped, so any markup they contain is parsed as HTML.
        return Html.fromHtml("<font color=${AppUtils.resolveThemeColor(context,
            R.attr.b1_text_white_or_black)}>" +
                "${text}" +
                "</font>" +
                "<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>" +
                "&nbsp;${unit ?: ""}" +
                "</font>")
    }

    /**
     * Marks the container as selected while the EditText has focus, so state-based drawables can
     * react. It does not look at the error flag.
     */
    private class FocusChangeListener(
        val inputView : InputView
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            inputView.findViewById<DittoRelativeLayout>(R.id.inputContainer)
                .isSelected = hasFocus
        }
    }

    private class ClearClick(
        val inputView : InputView
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Empties the field. The watcher then sees an empty string and hides the clear icon.
            inputView.findViewById<EditText>(R.id.inputEdit).setText(null)
        }
    }

    private class MTextWatcher(
        val inputView : InputView
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Each setText below re-enters this method with the new text, so every correction is
         * checked again on the next pass.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            //清空文本组件显示
            if (s.isNotEmpty()) {
                if (inputView.clearEnabled)
                    // When clear is disabled, the icon is never shown, though empty text still
                    // hides it.
                    inputView.findViewById<ImageView>(R.id.clearIcon).visibility = View.VISIBLE
            } else {
                inputView.findViewById<ImageView>(R.id.clearIcon).visibility = View.GONE
            }

            var plain = s.toString()
            val filtered = inputView.keepLeadingSign(plain)
            // For example, "1+2" is rewritten to "12". The steps below still use the old plain
            // value from before the rewrite.
            if (filtered != plain) {
                inputView.setText(filtered)
            }

            //小数位辅助处理
            if (plain.contains(".")) {
                //判断小数位数, 超出scale位时截断多余部分
                if (plain.length - 1 - plain.indexOf(".") > inputView.scale) {
                    plain = plain.subSequence(0, plain.indexOf(".") + inputView.scale + 1).toString()
                    inputView.setText(plain)
                }
                //scale == 0时需要抹除.
                if (inputView.scale == 0) {
                    // Keeps only the whole part. For example, "5." becomes "5" when scale is 0.
                    inputView.setText(plain.split(".")[0])
                }
            }
            //整理.号到0
            val substring = plain.trim().substring(0)
            if (substring == ".") {
                inputView.setText("0" + plain.trim())
            }
            //"-"保留小数, -.0 valid
            if (plain.startsWith("-.")) {
                // For example, "-.5" becomes "-0.5". A bare "-." becomes "-0.", which is then kept
                // as a valid partial value.
                if (plain.trim().length > 2)
                    inputView.setText("-0." + plain.trim().substring(2, plain.trim().length))
                else if (plain.trim().length == 2)
                    inputView.setText("-0.")
            }
            //"+"保留小数, +.0 valid
            else if (plain.startsWith("+.")) {
                if (plain.trim().length > 2)
                    inputView.setText("+0." + plain.trim().substring(2, plain.trim().length))
                else if (plain.trim().length == 2)
                    inputView.setText("+0.")
            }
        }

        /**
         * Fires after every change, including the nested ones caused by the corrections above, so
         * listeners may see intermediate values.
         */
        override fun afterTextChanged(s: Editable) {
            inputView.textChangeListener?.invoke(inputView.getText())
        }
    }

    companion object
}
