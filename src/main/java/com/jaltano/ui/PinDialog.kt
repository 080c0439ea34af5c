/*
 * Shows a PIN entry sheet at the bottom of the screen and passes the PIN to the caller once it
 * reaches the configured length. onCreate wires up the input field and the two text links, then
 * adjusts the layout for the mode. onStart empties the field and raises the keyboard each time the
 * dialog is shown. In SETTING_PIN mode the dialog closes itself after reporting the PIN. In TRADE
 * mode it stays open, and the callback, which also receives the dialog, must call clearInput or
 * closeDialog itself.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.PwdEditText
import com.jaltano.ui.account.AssetPinInfoActivity
import com.jaltano.util.ActivityNavigator
import org.jetbrains.anko.startActivity
import one.big.R

/**
 * The context must be a BaseActivity, because the back link casts it to one. The callback may be
 * null, in which case a finished PIN only closes the dialog in SETTING_PIN mode.
 */
class PinDialog(private val mContext: Context
                , private val mode: PinMode
                , private val onPinComplete: ((String, PinDialog) -> Unit)?) : Dialog(mContext, R.style.PXNFormDialogTheme) {
    private val pinLength: Int = context.resources.getInteger(R.integer.otc_pin_text_count)

    enum class PinMode {
        SETTING_PIN,
        TRADE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_trade_pin)
        setCanceledOnTouchOutside(false)

        window?.run {
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                this.width = WindowManager.LayoutParams.MATCH_PARENT
                this.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }


        findViewById<PwdEditText>(ViewIds.pinEditText).setOnTextChangeListener(this::onPinInput)

        findViewById<TextView>(ViewIds.backTv).setOnClickListener(this::onBackClick)
        findViewById<TextView>(ViewIds.pinInfoTv).setOnClickListener(this::onPinInfoClick)

        setupModeUi()
    }

    private fun onPinInput(pin: String) {
        // Input of any other length is ignored without feedback. For example, with a count of 6
        // the fifth digit does nothing and the sixth triggers the callback.
        if (pin.length != pinLength) {
            return
        }
        onPinComplete?.invoke(pin, this)
        // In TRADE mode nothing here closes the dialog, so the callback decides whether to clear
        // the field or close the dialog.
        if (mode == PinMode.SETTING_PIN) {
            closeDialog()
        }
    }

    private fun onBackClick(view: View) {
        ActivityNavigator.openAssetPinInfo(mContext as BaseActivity)
        closeDialog()
    }

    private fun onPinInfoClick(view: View) {
        context.startActivity<AssetPinInfoActivity>()
        closeDialog()
    }

    override fun onStart() {
        super.onStart()
        // The field is cleared so a reshown dialog never starts with the previous PIN. The focus
        // and keyboard request is posted so it runs after the view is attached and laid out.
        findViewById<PwdEditText>(ViewIds.pinEditText).let { pwdText ->
            pwdText.setText(null)
            pwdText.post {
                this.focusAndShowKeyboard(pwdText)
            }
        }
    }

    private fun focusAndShowKeyboard(pwdText: PwdEditText) {
        pwdText.requestFocus()
        val inputMethod: InputMethodManager = pwdText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethod.showSoftInput(pwdText, InputMethodManager.SHOW_FORCED)
    }

    private fun setupModeUi() {
        when (mode) {
            PinMode.SETTING_PIN -> {
                findViewById<TextView>(ViewIds.subTitleTv).setText(R.string.input_asset_pin_for_account_security)
                findViewById<FrameLayout>(ViewIds.tradeLayout).visibility = View.GONE
            }
            PinMode.TRADE -> {
                findViewById<FrameLayout>(ViewIds.tradeLayout).visibility = View.VISIBLE
            }
        }
    }

    fun clearInput() {
        findViewById<PwdEditText>(ViewIds.pinEditText).clearText()
    }

    /**
     * The keyboard is hidden before dismissing because the hide call uses the field's window
     * token, which belongs to the dialog window being removed.
     */
    fun closeDialog() {
        this.hideKeyboard()
        this.dismiss()
    }

    fun hideKeyboard() {
        val inputMethod: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethod.hideSoftInputFromWindow(findViewById<PwdEditText>(ViewIds.pinEditText).windowToken, 0)
    }
}
