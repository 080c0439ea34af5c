/*
 * Lays out a row of text tabs, each with a thin colored bar under its title, and reports which tab
 * the user picked. setData rebuilds all tabs from a list of titles and then selects the first one.
 * Every click goes through onTabClicked, which restyles every tab, stores the index and then calls
 * tabSelectedListener. Tabs are spaced by an invisible divider drawable, not by margins.
 */
package com.jaltano.ui.account

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.jaltano.util.dpToPx
import com.jaltano.util.resolveThemeColor
import one.big.R
import org.jetbrains.anko.AnkoException

class AccountTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Called with the chosen index on each tab click, including the automatic selection of the
     * first tab in setData.
     */
    var tabSelectedListener: ((Int) -> Unit)? = null
    /**
     * Set only by onTabClicked, and it stays 0 until a tab is selected.
     */
    var currentTabIndex = 0

    init {
        orientation = HORIZONTAL
        // SHOW_DIVIDER_MIDDLE draws the divider only between children, so the transparent
        // 46dp-wide drawable works as fixed spacing between tabs without adding space at either
        // end.
        showDividers = SHOW_DIVIDER_MIDDLE
        val dividerDrawable = ShapeDrawable(RectShape())
        dividerDrawable.intrinsicWidth = dpToPx(46)
        dividerDrawable.intrinsicHeight = 1
        dividerDrawable.paint.color = Color.TRANSPARENT
        this.dividerDrawable = dividerDrawable
    }

    fun setData(vararg titles: String) {
        // Clearing first means repeated calls replace the tabs rather than append to them;
        // onTabClicked casts every child to ItemView, so nothing else may be added.
        removeAllViews()

        titles.forEachIndexed { i, title ->
            val item = ItemView(context)
            item.title.text = title
            item.setOnClickListener {
                onTabClicked(i, item, it)
            }
            addView(item)
        }

        // Selecting the first tab in code styles it and notifies the listener with 0; if there are
        // no titles, getChildAt returns null and nothing is selected or reported.
        getChildAt(0)?.callOnClick()
    }

    private fun onTabClicked(index: Int, item: ItemView, v: View) {
        for (i in 0..childCount - 1) {
            val child = getChildAt(i) as ItemView
            // INVISIBLE rather than GONE keeps the bar's space, so the row height does not change
            // when the selection moves.
            child.indicator.visibility = if (i == index) View.VISIBLE else View.INVISIBLE
            child.title.setTextColor(resolveThemeColor(item.context, if (i == index) R.attr.b1_text_white_or_black else R.attr.b1_text_light_dark_gray))
        }
        // The index is stored before the listener runs, so a listener that reads currentTabIndex
        // sees the new value.
        currentTabIndex = index
        tabSelectedListener?.invoke(index)
    }

    private inner class ItemView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
        lateinit var title: AppCompatTextView
        lateinit var indicator: View

        init {
            AppCompatTextView(context).let {
                // The generated id is required because the indicator's relative-layout rules refer
                // to the title by id.
                it.id = View.generateViewId()
                it.includeFontPadding = false
                it.textSize = 16.0f
                title = it
                addView(it)
            }

            View(context).let {
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(2))
                params.setMargins(0, dpToPx(7), 0, 0)
                val leftId = title.id
                if (leftId == View.NO_ID) throw AnkoException("Id is not set for $title")
                // ALIGN_LEFT plus ALIGN_RIGHT make the 2dp bar exactly as wide as the title text,
                // and BELOW with the 7dp top margin places it under the text.
                params.addRule(RelativeLayout.ALIGN_LEFT, leftId)
                val rightId = title.id
                if (rightId == View.NO_ID) throw AnkoException("Id is not set for $title")
                params.addRule(RelativeLayout.ALIGN_RIGHT, rightId)
                params.addRule(RelativeLayout.BELOW, title.id)
                it.layoutParams = params
                it.setBackgroundColor(resolveThemeColor(context, R.attr.b1_blue))
                indicator = it
                addView(it)
            }
        }

    }

}
