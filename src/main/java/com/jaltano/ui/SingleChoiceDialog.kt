/*
 * Builds a bottom sheet in init with one centred text row per item, followed by a thick divider
 * and a cancel row. Each row's label comes from renderItemAction. Tapping a row records its index,
 * passes the item to itemClickListener and dismisses the dialog. The row at selectedIndex is
 * recoloured blue on every show, so selectAndShow can move the highlight before the sheet appears.
 * A large area above the options dismisses the dialog when tapped, but only if it is cancelable.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.jaltano.util.dpToPx
import com.jaltano.util.getScreenHeight
import com.jaltano.util.resolveThemeColor
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import one.big.R

/**
 * selectedIndex defaults to the first item. An index outside the items array leaves every row in
 * the normal colour.
 */
class SingleChoiceDialog<T> @JvmOverloads constructor(context: Context
                         , private val items: Array<T>
                         , private val renderItemAction: (T) -> String
                         , private val itemClickListener: (T) -> Unit
                         , private var selectedIndex: Int = 0
                         , private val highlightSelected: Boolean = true
                         , private val cancelable: Boolean = true) : Dialog(context, R.style.PXNFormDialogTheme) {
    private val optionContainer: LinearLayoutCompat

    init {
        val rootView = this.layoutInflater.inflate(R.layout.dialog_single_choice, null) as ViewGroup
        setContentView(rootView)

        val trickLayout: LinearLayout = rootView.findViewById(R.id.trickLayout)
        // The area above the options takes two thirds of the screen height and serves as the
        // tap-outside target. For example, on a 1920 px tall screen it is 1280 px.
        trickLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight().times(2) / 3)
        trickLayout.setOnClickListener(this::onOutsideClick)

        val scrollView: ScrollView = rootView.findViewById(R.id.scrollView)
        optionContainer = LinearLayoutCompat(context)
        optionContainer.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        optionContainer.orientation = LinearLayoutCompat.VERTICAL
        // Dividers are drawn only between rows, not above the first or below the last. The
        // container stretches each divider across its width, so only the 0.5 dp height sets the
        // line thickness.
        optionContainer.showDividers = LinearLayoutCompat.SHOW_DIVIDER_MIDDLE
        val divider = ShapeDrawable(RectShape())
        divider.paint.color = resolveThemeColor(context, R.attr.b1_split)
        divider.intrinsicWidth = 100
        divider.intrinsicHeight = 0.5f.dpToPx()
        optionContainer.dividerDrawable = divider
        for ((index, item) in items.withIndex()) {
            val tv = AppCompatTextView(context)
            tv.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tv.setPadding(0, 26.dpToPx(), 0, 26.dpToPx())
            tv.gravity = Gravity.CENTER
            tv.includeFontPadding = false
            tv.textColor = resolveThemeColor(context, R.attr.b1_text_white_or_black)
            tv.textSize = 14f
            tv.typeface = Typeface.DEFAULT_BOLD
            tv.text = renderItemAction(item)
            // Each listener captures its own index and item, so it reports the row that was
            // tapped.
            tv.setOnClickListener { this.onItemClick(index, item, it) }
            optionContainer.addView(tv)
        }
        scrollView.addView(optionContainer)

        val dividerView = View(context)
        dividerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6.dpToPx())
        dividerView.backgroundColor = resolveThemeColor(context, R.attr.b1_ve_tab_bottom_auxiliary_line)
        // The divider and the cancel row are appended after the inflated children, so they come
        // last in the root layout.
        rootView.addView(dividerView)

        val cancelView = AppCompatTextView(context)
        cancelView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cancelView.backgroundColor = resolveThemeColor(context, R.attr.b1_background)
        cancelView.setPadding(0, 24.dpToPx(), 0, 24.dpToPx())
        cancelView.gravity = Gravity.CENTER
        cancelView.includeFontPadding = false
        cancelView.textColor = resolveThemeColor(context, R.attr.b1_text_white_or_black)
        cancelView.textSize = 14f
        cancelView.setText(R.string.str_cancel)
        cancelView.typeface = Typeface.DEFAULT_BOLD
        cancelView.setOnClickListener(this::onCancelClick)
        rootView.addView(cancelView)

        // A dialog that can't be cancelled closes only when an option is picked: no cancel row,
        // and neither the back key nor a tap above the options dismisses it.
        if (!cancelable) {
            cancelView.visibility = View.GONE
        }
        setCancelable(cancelable)

        // Colours are refreshed on each show rather than once in init. This way a pick from an
        // earlier showing, or a change made by selectAndShow, is reflected.
        setOnShowListener { this.refreshItemColors(context, it) }

        window?.run {
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                this.width = WindowManager.LayoutParams.MATCH_PARENT
                this.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
    }

    /**
     * This check is needed because setCancelable does not cover taps on a view inside the dialog's
     * own layout.
     */
    private fun onOutsideClick(view: View) {
        if (cancelable) {
            dismiss()
        }
    }

    private fun onItemClick(index: Int, item: T, view: View) {
        // The index is stored so that showing the same dialog again highlights the last picked
        // item.
        selectedIndex = index
        itemClickListener.invoke(item)
        dismiss()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun refreshItemColors(context: Context, di: DialogInterface) {
        for (index in 0 until optionContainer.childCount) {
            // The cast holds because init adds only AppCompatTextView rows to this container.
            val child = optionContainer.getChildAt(index) as AppCompatTextView
            child.textColor = if (index == selectedIndex && highlightSelected) resolveThemeColor(context, R.attr.b1_blue) else resolveThemeColor(context, R.attr.b1_text_white_or_black)
        }
    }

    fun selectAndShow(item: T) {
        // The first equal item wins. An item not in the array keeps the current selection rather
        // than clearing it.
        if (items.contains(item)) {
            selectedIndex = items.indexOf(item)
        }
        show()
    }
}
