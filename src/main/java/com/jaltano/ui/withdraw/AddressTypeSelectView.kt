/*
 * Shows a list of address choices as radio buttons that flow left to right and wrap into rows, and
 * reports the chosen item to a callback. setData rebuilds the children, keeps each item in its
 * button's tag, puts a Space between buttons and checks the first one. The checked-change listener
 * set in init passes that tag on. onMeasure and onLayout apply the same wrap rule to every child,
 * Space views included.
 */
package com.jaltano.ui.withdraw

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Space
import androidx.core.content.ContextCompat
import one.big.R
import org.jetbrains.anko.dip
class AddressTypeSelectView(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {
    /**
     * Both are dp converted to pixels: horizontalPadding shrinks the measured width and indents
     * wrapped rows, and itemSpacing follows each child and each row.
     */
    private val horizontalPadding = this.context.dip(8)
    private val itemSpacing = this.context.dip(10)
    var assetSymbol: String = ""
    var views: ArrayList<ArrayList<View>>? = null
    var onItemSelectedListener: ((HasAddressId) -> Unit)? = null

    init {
        setOnCheckedChangeListener { group, id ->
            notifySelected(this@AddressTypeSelectView, group, id)
        }
    }

    /**
     * Runs on every check change, including the one setData causes; the cast relies on the checked
     * view carrying a tag set by setData.
     */
    private fun notifySelected(view: AddressTypeSelectView, group: RadioGroup, id: Int) {
        if (view.onItemSelectedListener != null) {
            val selectView = view.findViewById<View>(id)
            view.onItemSelectedListener!!.invoke(selectView.tag as HasAddressId)
        }
    }

    /**
     * Old buttons are dropped first, and each new button gets a freshly generated id. Example:
     * three addresses give button, Space, button, Space, button, which is five children.
     */
    fun setData(addresses: List<HasAddressId>) {
        this.removeAllViews()
        var defaultChild: RadioButton? = null
        addresses.forEachIndexed { index, it ->
            val radioButton = createRadioButton(it.getId().toString())
            radioButton.tag = it
            if (index == 0) {
                defaultChild = radioButton
            }
            this.addView(radioButton)
            if (index < addresses.size - 1) {
                val space = Space(context)
                space.layoutParams = LayoutParams(0, 0)
                this.addView(space)
            }
        }

        // Checking the first button makes the RadioGroup fire its listener, so a set
        // onItemSelectedListener gets the first address at once; an empty list leaves nothing
        // checked.
        if (defaultChild != null) {
            defaultChild!!.isChecked = true
        }
    }

    private fun createRadioButton(
            text: String): RadioButton {
        val button = RadioButton(context)
        button.id = View.generateViewId()
        button.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        button.text = text
        button.textSize = 14f
        button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_tron_omni_item_text_color))
        button.setSingleLine()
        button.setPadding(context.dip(16), context.dip(2), context.dip(16), context.dip(2))
        button.gravity = Gravity.CENTER
        button.setButtonDrawable(0)
        button.setBackgroundResource(R.drawable.bg_account_type_item)
        return button
    }


    /**
     * Children are measured unconstrained, so each button takes its natural text width; the view
     * always reports widthSize as its width, and height 0 when it has no children.
     */
    override fun onMeasure(widthMeasureSpec: Int,
                           heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec) - 2 * horizontalPadding
        val count = childCount
        var width = 0
        var height = 0
        if (count > 0) {
            var accountCount = 1
            var index = 0
            do {
                val child = getChildAt(index++)
                val measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                child.measure(measureSpec, measureSpec)
                val childWidth = child.measuredWidth
                width += childWidth + itemSpacing
                val childHeight = child.measuredHeight
                // A new row starts once the running width passes widthSize. Example: widthSize
                // 300, 120-wide buttons, spacing 10: 130, 140, 270, 280, then 410 starts row 2 at
                // horizontalPadding + 120. Height is the row count times (last child's height +
                // itemSpacing).
                if (width > widthSize) {
                    accountCount += 1
                    width = horizontalPadding + childWidth
                }
                height = (childHeight + itemSpacing) * accountCount

            } while (index < count)
        }

        setMeasuredDimension(widthSize, height)
    }

    /**
     * Each child's right edge is the running left after its width and itemSpacing are added, and
     * its left edge is that value minus both. Example: itemSpacing 10, child height 40, first
     * child 120 wide: left becomes 130, the child is placed at x 0..130 and y 10..50, and a row-2
     * child has bottom 100.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        val viewWidth = r - l
        var left = 0
        var accountCount = 1
        if (count > 0) {
            var index = 0
            do {
                val child = getChildAt(index++)
                val width = child.measuredWidth
                val height = child.measuredHeight
                left += width + itemSpacing
                var right = left
                if (left > viewWidth) {
                    accountCount += 1
                    left = horizontalPadding + width
                    right = horizontalPadding + width
                }
                val top = accountCount * (height + itemSpacing)

                val bottom = top
                val _l = left - width - itemSpacing
                child.layout(_l, bottom - height, right, bottom)
            } while (index < count)
        }
    }

}
