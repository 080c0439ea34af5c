package com.jaltano.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import com.jaltano.util.dpToPx

/**
 * Search field with a clear button at its right end: the button shows while the field has focus
 * and text, and a tap on it empties the field.
 */
class ClearEditTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val clearDrawable: Drawable = (compoundDrawablesRelative[2] ?: GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#FF8C9FAD"))
    }).apply {
        if (bounds.isEmpty) {
            val size = dpToPx(16)
            setBounds(0, 0, size, size)
        }
    }

    init {
        setClearIconVisible(false)
        setOnFocusChangeListener { _, hasFocus -> setClearIconVisible(hasFocus && !text.isNullOrEmpty()) }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setClearIconVisible(hasFocus() && !s.isNullOrEmpty())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setClearIconVisible(visible: Boolean) {
        val drawables = compoundDrawables
        setCompoundDrawables(drawables[0], drawables[1], if (visible) clearDrawable else null, drawables[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null) {
            val touchable = event.x > width - totalPaddingRight && event.x < width - paddingRight
            if (touchable) {
                setText("")
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
