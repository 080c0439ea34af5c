/*
 * Builds a compound input row from view_account_input and sets its hint, length limit, numeric or
 * password input type, visibility toggle and country-code prefix from styled attributes in init. A
 * text watcher on the edit field shows or hides the clear button and divider, clears the error
 * state, and forwards each change to textChangeListener. The country-code picker opened from the
 * left container reports back to the host, which must pass the result into onNationCodeResult to
 * update nationCodeValue. startCountdown turns the right action label into a resend timer, and its
 * subscription is disposed when the view leaves the window.
 */
package com.jaltano.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment

import one.big.R.styleable as Styleable
import one.big.R.id as ViewIds
import com.jaltano.app.AppTheme
import com.jaltano.util.getStringRes
import com.jaltano.util.isDisabled
import com.jaltano.util.isGone
import com.jaltano.util.resolveThemeAttr
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.setImageWithTint
import com.jaltano.util.setTintedImage
import com.jaltano.util.show

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import one.big.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult

/**
 * 帐户相关的输入框。
 */
class AccountInputView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * 密码输入框的可见性
     */
    private var passwordVisible = false
    /**
     * Digits shown after a plus sign in textNationCode. Init replaces this default according to
     * callingCodeFirst, and onNationCodeResult replaces it with the picked value.
     */
    var nationCodeValue = "86"
    /**
     * Kept in step by updateErrorState. While it is true, the next text edit clears the error
     * unless that edit follows a visibility toggle.
     */
    var isError = false
    /**
     * Gate for startCountdown: while this is false, the call does nothing.
     */
    var isVoiceMode = false
    var textChangeListener: ((String) -> Unit)? = null
    var nationCodeChangeListener: ((String) -> Unit)? = null

    /**
     * Set by the visibility toggle, so the next afterTextChanged pass leaves the error state alone
     * and then clears this flag.
     */
    private var passwordTouched = false

    /**
     * Null until the first countdown. A disposed instance also lets startCountdown build a new
     * one.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * Label of rightAction saved when a countdown starts and put back when it completes.
     */
    private var resendText = ""

    init {
        inflate(context, R.layout.view_account_input, this)
        // attribute indices of the AccountInputView styleable
        context.obtainStyledAttributes(attrs, Styleable.AccountInputView).run {
            val hint = getString(0)
            val nationCodeVisible = getBoolean(6, false)
            val clearable = getBoolean(5, true)
            val password = getBoolean(3, false)
            val visiblePasswordToggle = getBoolean(4, false)
            val callingCodeFirst = getBoolean(7, false)
            // A value of -1 or below means no limit. For example, 6 installs a single LengthFilter
            // of 6 characters, which replaces any filters set in the layout.
            getInt(1, -1).let {
                if (it > -1) it else null
            }?.let {
                findViewById<EditText>(ViewIds.editInput).filters = arrayOf(InputFilter.LengthFilter(it))
            }
            findViewById<EditText>(ViewIds.editInput).hint = hint
            val errorText = getString(2)
            // Recycled only after the last styled read, including errorText. Later code uses only
            // the copied locals.
            recycle()

            // The starting code depends only on callingCodeFirst, which is also passed on to the
            // picker.
            nationCodeValue = if (callingCodeFirst) "7" else "86"

            if (nationCodeVisible) {
                findViewById<LinearLayout>(ViewIds.leftContainer).show()
                findViewById<TextView>(ViewIds.textNationCode).text = "+$nationCodeValue"
            }

            // A password or country-code field accepts digits only. For example, password=true
            // gives TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD, and a country code alone
            // gives plain TYPE_CLASS_NUMBER.
            if (password || nationCodeVisible) {
                findViewById<EditText>(ViewIds.editInput).inputType = InputType.TYPE_CLASS_NUMBER or
                        if (password) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0
            }

            if (visiblePasswordToggle) {
                findViewById<ImageView>(ViewIds.passwordVisibility).show()
                findViewById<ImageView>(ViewIds.passwordVisibility).setImageIfEnabled(R.drawable.ic_eye_invisible, R.color.gray_C7D2DC_light)
                // With password set, the numeric type from above is kept and the text password
                // variation is OR-ed onto it; otherwise the field becomes masked text. The
                // typeface is set after the type because a password input type switches a TextView
                // to a monospace face.
                val defType = if (password) findViewById<EditText>(ViewIds.editInput).inputType else InputType.TYPE_CLASS_TEXT
                findViewById<EditText>(ViewIds.editInput).inputType = defType or InputType.TYPE_TEXT_VARIATION_PASSWORD
                findViewById<EditText>(ViewIds.editInput).typeface = Typeface.SANS_SERIF
            }

            findViewById<ImageView>(ViewIds.nationCodeIma).setImageIfEnabled(R.drawable.ic_arrow_down_white)
            findViewById<ImageView>(ViewIds.clear).setImageIfEnabled(R.drawable.ic_close_tiny, R.color.gray_C7D2DC_light)

            // The click handler is attached even when the container stays hidden.
            findViewById<LinearLayout>(ViewIds.leftContainer).setOnClickListener {
                openNationCodePicker(context, callingCodeFirst)
            }

            findViewById<EditText>(ViewIds.editInput).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // The clear button appears only for clearable, non-empty text. The divider
                    // shows when a visibility toggle is present, or else only while rightAction is
                    // visible. Emptying the field hides both.
                    if (clearable && s.isNotEmpty()) {
                        findViewById<ImageView>(ViewIds.clear).show()
                        if (!visiblePasswordToggle) {
                            if (!findViewById<TextView>(ViewIds.rightAction).isGone) {
                                findViewById<View>(ViewIds.divider).show()
                            }
                        } else {
                            findViewById<View>(ViewIds.divider).show()
                        }
                    } else {
                        findViewById<ImageView>(ViewIds.clear).visibility = View.GONE
                        findViewById<View>(ViewIds.divider).visibility = View.GONE
                    }
                    // Typing after an error resets it, except in the one pass that follows a
                    // visibility toggle.
                    if (isError && !passwordTouched) {
                        updateErrorState(false)
                    }
                    if (passwordTouched) {
                        passwordTouched = false
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Forwards every change, including programmatic ones; the clear button's
                // setText(null) arrives here as an empty string.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    textChangeListener?.invoke(s?.toString() ?: "")
                }

            })

            findViewById<ImageView>(ViewIds.clear).setOnClickListener {
                findViewById<EditText>(ViewIds.editInput).setText(null)
            }

            // passwordTouched is set before the transformation method changes, so the watcher
            // skips the error reset. The caret is then placed after the last character.
            findViewById<ImageView>(ViewIds.passwordVisibility).setOnClickListener {
                passwordVisible = !passwordVisible
                if (passwordVisible) {
                    passwordTouched = true
                    findViewById<ImageView>(ViewIds.passwordVisibility).setImageWithTint(R.drawable.ic_eye_visible,
                            context.resolveThemeAttr(R.attr.b1_blue), true)
                    findViewById<EditText>(ViewIds.editInput).transformationMethod = HideReturnsTransformationMethod()
                } else {
                    passwordTouched = true
                    findViewById<ImageView>(ViewIds.passwordVisibility).setTintedImage(R.drawable.ic_eye_invisible,
                            R.color.gray_C7D2DC_light,
                            R.color.gray_52616D_dark)
                    findViewById<EditText>(ViewIds.editInput).transformationMethod = PasswordTransformationMethod()
                }
                findViewById<EditText>(ViewIds.editInput).setSelection(inputValue.length)
            }

            // Stored here, but shown only when updateErrorState(true) finds it non-blank.
            findViewById<TextView>(ViewIds.errorText).text = errorText

            // The voice-code icon is chosen from AppTheme.isLightTheme once, at creation.
            findViewById<TextView>(ViewIds.voiceCodeTv).setCompoundDrawablesWithIntrinsicBounds(
                    if(AppTheme.isLightTheme) R.drawable.ic_voice_small_purple else R.drawable.ic_voice_small_blue,
                    0, 0, 0)
        }
    }

    /**
     * Starts NationCodeActivity with request code 107 and the showCallingCode flag under the key
     * nationCode, then slides it in from the right. A context that is neither an Activity nor a
     * Fragment opens nothing. The result goes to the host, not to this view.
     */
    private fun openNationCodePicker(context: Context, showCallingCode: Boolean) {
        when (context) {
            is Activity -> {
                context.startActivityForResult<NationCodeActivity>(107, "nationCode" to showCallingCode)
                context.overridePendingTransition(R.anim.push_in_from_right, 0)
            }
            is Fragment -> {
                context.startActivityForResult(context.requireActivity().intentFor<NationCodeActivity>(
                        "nationCode" to showCallingCode),
                        107
                )
                context.activity?.overridePendingTransition(
                        R.anim.push_in_from_right, 0)
            }
        }
    }

    /**
     * Disposing here stops ticks from writing to a detached view. Because the disposable is then
     * disposed, a later startCountdown can create a new one.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        countdownDisposable?.dispose()
    }

    val inputValue: String
        get() = findViewById<EditText>(ViewIds.editInput).text.toString()

    val voiceCodeView: TextView
        get() = findViewById<TextView>(ViewIds.voiceCodeTv)


    /**
     * Sets the baseline to the theme's red for an error and to the border color otherwise. The
     * message appears only if it is non-blank, so an empty error text gives just the red line.
     */
    fun updateErrorState(error: Boolean) {
        isError = error
        if (error) {
            findViewById<View>(ViewIds.baselineDivider).backgroundColor = context.resolveThemeColor(R.attr.b1_red)
            findViewById<TextView>(ViewIds.errorText).text.takeIf { !it.isBlank() }?.also {
                findViewById<TextView>(ViewIds.errorText).show()
            }
        } else {
            findViewById<View>(ViewIds.baselineDivider).backgroundColor = context.resolveThemeColor(R.attr.b1_edittext_border)
            findViewById<TextView>(ViewIds.errorText).visibility = View.GONE
        }
    }

    fun setErrorText(errorValue: String) {
        findViewById<TextView>(ViewIds.errorText).text = errorValue
    }

    /**
     * Resolves the string resource and then applies the same blank rule as the String overload.
     */
    fun setRightActionText(resId: Int) {
        setRightActionText(getStringRes(resId))
    }

    /**
     * A blank string hides the action. For fields without a visibility toggle, this also stops the
     * watcher from showing the divider.
     */
    fun setRightActionText(text: String) {
        if (!text.isBlank()) {
            findViewById<TextView>(ViewIds.rightAction).text = text
            findViewById<TextView>(ViewIds.rightAction).show()
        } else {
            findViewById<TextView>(ViewIds.rightAction).visibility = View.GONE
        }
    }

    /**
     * Only resultCode and the nation_code extra are read, so the host should pass in only the
     * picker's result. Anything other than RESULT_OK with that extra leaves the value, the label
     * and the listener untouched.
     */
    fun onNationCodeResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            intent.getStringExtra("nation_code")?.also {
                nationCodeValue = it
                findViewById<TextView>(ViewIds.textNationCode).text = "+$it"
                nationCodeChangeListener?.invoke(it)
            }
        }
    }

    /**
     * Runs only in voice mode when no countdown is active, so repeated calls during a run are
     * ignored. interval(0, 1s).take(61) emits 0 to 60, and map turns these into 60 down to 0. The
     * label therefore reads 60 at once and 0 after about a minute. doOnSubscribe saves the label,
     * disables the action and hides voiceCodeTv; completion reverses all three.
     */
    fun startCountdown() {
        if (isVoiceMode) {
            if (countdownDisposable == null || countdownDisposable?.isDisposed == true) {
                countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                        .take(61)
                        .map { 60 - it }
                        .doOnSubscribe {
                            resendText = findViewById<TextView>(ViewIds.rightAction).text.toString()
                            findViewById<TextView>(ViewIds.rightAction).isEnabled = false
                            findViewById<TextView>(ViewIds.rightAction).text = context.getString(R.string.account_resend_verification_code_at,
                                    "60")
                            findViewById<TextView>(ViewIds.rightAction).isDisabled = true
                            findViewById<TextView>(ViewIds.voiceCodeTv).visibility = View.GONE
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            findViewById<TextView>(ViewIds.rightAction).text = context.getString(R.string.account_resend_verification_code_at,
                                    "$it")
                        }, {

                        }, {
                            // Runs after the 0 tick, about sixty seconds after the start.
                            findViewById<TextView>(ViewIds.rightAction).isEnabled = true
                            findViewById<TextView>(ViewIds.rightAction).text = resendText
                            findViewById<TextView>(ViewIds.rightAction).isDisabled = false
                            findViewById<TextView>(ViewIds.voiceCodeTv).show()
                        })
            }
        }
    }
}
