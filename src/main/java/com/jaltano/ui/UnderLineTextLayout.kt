/*
 * Builds a tab-style label: a RelativeLayout that creates, in code, a centred single-line text
 * view and a thin bar pinned under it, styled from the UnderLineTextLayout XML attributes. The
 * constructor reads every attribute once and keeps only the two colours. After that, setSelected
 * is the only place that changes the look, switching the text colour and showing or hiding the bar
 * together. Text can be replaced through either setText overload and read back through text.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import one.big.R
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class UnderLineTextLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private val textView: AppCompatTextView
    private val underline: View
    /**
     * Used for the text and the bar while selected, blue if the attribute is absent; the bar
     * always has this colour and is only visible when selected.
     */
    private val selectedColor: Int
    private val unselectedColor: Int

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.UnderLineTextLayout)
        selectedColor = ta.getColor(R.styleable.UnderLineTextLayout_ultl_d_selected_color, Color.BLUE)
        unselectedColor = ta.getColor(R.styleable.UnderLineTextLayout_ultl_e_unselected_color, Color.WHITE)
        val text = ta.getString(R.styleable.UnderLineTextLayout_ultl_c_text)
        val textSize = ta.getDimension(
            R.styleable.UnderLineTextLayout_ultl_a_text_size,
            14f * context.resources.displayMetrics.scaledDensity + 0.5f
        )
        // A Typeface style constant, applied with a null family so the default font keeps this
        // style.
        val textStyle = ta.getInt(R.styleable.UnderLineTextLayout_ultl_b_text_style, Typeface.NORMAL)
        ta.recycle()

        textView = AppCompatTextView(context)
        // A generated id is needed because the underline's ALIGN_LEFT and ALIGN_RIGHT rules refer
        // to the text view by id.
        textView.id = View.generateViewId()
        textView.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.setTypeface(null, textStyle)
        textView.includeFontPadding = false
        textView.setSingleLine()
        textView.setTextColor(unselectedColor)
        addView(textView)

        underline = View(context)
        // 2dp converted to pixels and rounded. For example, density 2.75 gives 6.0, and toInt
        // makes that 6 px.
        val height = 2f * context.resources.displayMetrics.density + 0.5f
        underline.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            height.toInt()
        ).apply {
            // The underline spans exactly the width of the text view.
            val leftId = textView.id
            if (leftId == View.NO_ID) {
                throw AnkoException("Id is not set for $textView")
            }
            addRule(
                RelativeLayout.ALIGN_LEFT,
                leftId
            )
            val rightId = textView.id
            if (rightId == View.NO_ID) {
                throw AnkoException("Id is not set for $textView")
            }
            addRule(
                RelativeLayout.ALIGN_RIGHT,
                rightId
            )
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        underline.backgroundColor = selectedColor
        // GONE keeps the bar from taking any layout space until setSelected(true) makes it
        // visible.
        underline.visibility = View.GONE
        addView(underline)
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setText(str: String) {
        textView.text = str
    }

    val text: CharSequence
        get() = textView.text

    override fun setSelected(selected: Boolean) {
        // Calling super first lets the view's own selected state update before the children are
        // restyled.
        super.setSelected(selected)
        textView.textColor =
            if (selected) selectedColor else unselectedColor
        underline.visibility = if (selected) View.VISIBLE else View.GONE
    }
}
