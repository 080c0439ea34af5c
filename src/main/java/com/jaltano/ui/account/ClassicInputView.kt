/*
 * A compound input field built on FrameLayout, configured once from the ClassicInputView styled
 * attributes in its init block: hint, length limit, title, error text, numeric or password input,
 * a clear button and an optional nation-code picker. One TextWatcher handles every edit. It shows
 * or hides the clear button and divider, drops a showing error, and in bankNumberMode rewrites the
 * text through groupByFour. Picking a nation code starts NationCodeActivity with request code 107,
 * and the host must pass its activity result to handleActivityResult to update the shown code. The
 * password toggle sets ignoreNextChange so that the next watcher call keeps an error showing.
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
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import one.big.R.id as ViewIds
import com.jaltano.util.groupByFour
import com.jaltano.util.getStringRes
import com.jaltano.util.hide
import com.jaltano.util.isGone
import com.jaltano.util.resolveThemeAttr
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.setImageWithTint
import com.jaltano.util.setTintedImage
import com.jaltano.util.show
import kotlinx.android.synthetic.main.view_classic_input.view.*
import one.big.R
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.intentFor

class ClassicInputView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Written only by updateErrorState; while true, the next edit by the user makes the watcher
     * call updateErrorState(false).
     */
    var isError: Boolean = false

    /**
     * When true, the watcher re-sets the text through groupByFour and getInputValue removes every
     * space, so a shown "1234 5678" is returned as "12345678".
     */
    var bankNumberMode: Boolean = false

    /**
     * Shown as "+7" only when the nation-code attribute is set; handleActivityResult updates it
     * together with tvNationCode, but assigning it directly does not refresh the label.
     */
    var nationCodeValue: String = "7"

    private var isPasswordVisible: Boolean = false

    private var isClearButtonEnabled: Boolean = true

    private var errorMessage: String? = null

    /**
     * One-shot flag raised by the password toggle and cleared by the next afterTextChanged call.
     */
    private var ignoreNextChange: Boolean = false

    init {
        inflate(context, R.layout.view_classic_input, this)
        context.obtainStyledAttributes(attrs, R.styleable.ClassicInputView).apply {
            // The indexes are positions in R.styleable.ClassicInputView and must follow its
            // attribute order.
            etInputValue.hint = getString(0)

            val hasPasswordToggle = getBoolean(4, false)
            val hasNationCode = getBoolean(6, false)
            val numbersOnly = getBoolean(3, false)
            // The default of -1 means no limit; any value of 0 or more installs a LengthFilter,
            // replacing any filters already on the field.
            val maxLength: Int = getInt(1, -1)

            if (maxLength > -1) {
                etInputValue.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }

            // This flag only decides whether the watcher may show the clear button; the button
            // still hides on empty text.
            isClearButtonEnabled = getBoolean(5, true)
            clear.setImageIfEnabled(R.drawable.ic_close_tiny,
                    R.color.gray_C7D2DC_light)
            areaSelectionIma.setImageIfEnabled(R.drawable.ic_arrow_down_white,
                    R.color.black_181818)

            // 手机区号
            if (hasNationCode) {
                nationContainer.show()
                tvNationCode.text = "+$nationCodeValue"
            }

            // 标题
            val titleText: String? = getString(7)
            if (titleText.isNullOrBlank()) {
                titleView.hide()
            } else {
                titleView.text = titleText
                titleView.show()
            }

            // 错误信息
            errorMessage = getString(2)
            errorTitleView.text = errorMessage
            // Nation-code mode forces numeric input too, but with a password toggle and
            // numbersOnly false the branch below replaces it with a text password type.
            if (numbersOnly || hasNationCode) {
                etInputValue.setInputType(InputType.TYPE_CLASS_NUMBER)
            }

            if (hasPasswordToggle) {
                passwordVisibility.show()
                passwordVisibility.setImageIfEnabled(R.drawable.ic_eye_invisible,
                        R.color.gray_C7D2DC_light)

                // For numeric fields the password variation is OR-ed onto the number class set
                // above, so digits stay numeric but masked.
                etInputValue.inputType = if (numbersOnly)
                    etInputValue.inputType or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // EditText switches to a monospace font for password input types, so the font is
                // set back after the input type.
                etInputValue.typeface = Typeface.SANS_SERIF
            }

            recycle()

            // Request code 107 must match the case in handleActivityResult; when the context is an
            // Activity, that Activity receives the result.
            llNationCode.setOnClickListener {
                if (context is Activity) {
                    context.startActivityForResult<NationCodeActivity>(107)
                    context.overridePendingTransition(R.anim.push_in_from_right, 0)
                } else if ((context as Any) is Fragment) {
                    val fragment = context as Any as Fragment
                    fragment.startActivityForResult(
                            fragment.intentFor<NationCodeActivity>(), 107
                    )
                    fragment.activity?.overridePendingTransition(R.anim.push_in_from_right, 0)
                }
            }

            // Marking the background as selected lets its drawable reflect focus.
            etInputValue.setOnFocusChangeListener { _, hasFocus ->
                rlInputBackground.isSelected = hasFocus
            }

            etInputValue.addTextChangedListener(object : TextWatcher {
                // setText inside afterTextChanged runs this watcher again at once; the flag makes
                // that nested call only reset itself, so the text is formatted once per edit
                // instead of looping.
                private var formatting = false
                override fun afterTextChanged(s: Editable) {
                    when {
                        s.isNotEmpty() -> {
                            if (isClearButtonEnabled) clear.show()
                            // Without a password toggle, the divider appears only while
                            // rightAction is visible.
                            if (!hasPasswordToggle) {
                                if (!rightAction.isGone) divider.show()
                            } else {
                                divider.show()
                            }
                        }
                        else -> {
                            clear.hide()
                            divider.hide()
                        }
                    }

                    // This check must come before the reset below, because it reads the flag that
                    // the password toggle raised.
                    if (isError && !ignoreNextChange) {
                        updateErrorState(false)
                    }

                    if (ignoreNextChange) {
                        ignoreNextChange = false
                    }

                    if (bankNumberMode) {
                        if (!formatting) {
                            formatting = true
                            etInputValue.setText(s.toString().groupByFour())
                            // setText moves the cursor to the start, so it is put back at the end
                            // of the formatted text.
                            etInputValue.setSelection(etInputValue.text.length)
                        } else {
                            formatting = false
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        clear.setOnClickListener {
            // Clearing the text runs the watcher, which hides the clear button and divider.
            etInputValue.text = null
        }

        passwordVisibility.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            ignoreNextChange = true // 改变PasswordTransformationMethod而不改变Text,所以要有该标记点
            if (isPasswordVisible) {
                // 显示明文
                passwordVisibility.setImageWithTint(R.drawable.ic_eye_visible,
                        context.resolveThemeAttr(R.attr.b1_blue), true)
                etInputValue.transformationMethod = HideReturnsTransformationMethod()
            } else {
                // 隐藏密码
                passwordVisibility.setTintedImage(R.drawable.ic_eye_invisible,
                        R.color.gray_C7D2DC_light, R.color.gray_52616D_dark, true)
                etInputValue.transformationMethod = PasswordTransformationMethod()
            }
            // 切换明密文，光标定位要重置到末端
            etInputValue.setSelection(getInputValue().length)
        }
    }

    /** The text field of this input. */
    val inputField: EditText
        get() = etInputValue

    /**
     * Every caller that needs the raw value should use this method rather than inputField, since
     * inputField returns the text with bank-mode spaces.
     */
    fun getInputValue(): String {
        return if (bankNumberMode) {
            etInputValue.text.toString().replace(" ", "")
        } else {
            etInputValue.text.toString()
        }
    }

    /**
     * With true, the error background is set, and the message shows only if the errorMessage
     * attribute was non-blank. With false, the focused or normal background is chosen by the
     * field's current focus.
     */
    fun updateErrorState(showError: Boolean) {
        isError = showError
        if (showError) {
            rlInputBackground.background = ContextCompat.getDrawable(context,
                    R.drawable.bg_common_input_error)
            errorTitleView.visibility = if (errorMessage?.isNotBlank() == true) View.VISIBLE
            else View.GONE
        } else {
            rlInputBackground.background = if (etInputValue.hasFocus()) {
                ContextCompat.getDrawable(context, R.drawable.bg_common_input_focused)
            } else {
                ContextCompat.getDrawable(context, R.drawable.bg_common_input_normal)
            }
            errorTitleView.hide()
        }
    }

    fun setRightActionText(resId: Int) {
        setRightActionText(getStringRes(resId))
    }

    /**
     * Hiding rightAction only affects the divider on the next edit, because the watcher checks its
     * visibility then.
     */
    fun setRightActionText(text: String) {
        if (text.isNotBlank()) {
            rightAction.text = text
            rightAction.show()
        } else {
            rightAction.hide()
        }
    }

    fun setTitle(resId: Int) {
        titleView.setText(resId)
    }

    fun setHint(resId: Int) {
        etInputValue.setHint(resId)
    }

    /**
     * Returns true for request 107 even when cancelled, so the caller knows the result was handled
     * here. The code changes only on RESULT_OK with a non-null "nation_code" extra.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            107 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val code = data.getStringExtra("nation_code")
                    code?.let {
                        nationCodeValue = it
                        tvNationCode.text = "+$it"
                    }
                }
                true
            }
            else -> false
        }
    }
}
