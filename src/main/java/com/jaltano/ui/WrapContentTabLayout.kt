/*
 * Provides a horizontally scrolling row of tabs that each size to their own title. Styling is read
 * once from XML attributes into final fields. setTitles inflates one item per title into a single
 * horizontal container. Each item's click handler is the only path that changes the selection: it
 * recolours every tab, shows the selected indicator, centres the tab and notifies
 * onTabSelectedListener. The initial selection is made by a posted click, so it runs after the new
 * items are attached and also fires the listener.
 */
package com.jaltano.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.jaltano.util.AppUtils
import com.jaltano.util.inflateLayout
import one.big.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor

class WrapContentTabLayout(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private val tabHeight: Int
    private val textSize: Float
    private val textStyle: Int
    private val unselectedColor: Int
    private val selectedColor: Int
    private val indicatorColor: Int
    private val paddingStart: Int
    private val paddingEnd: Int

    /**
     * -1 means no tab is selected; the click guard compares against this value.
     */
    var mCurrentIndex = -1
        private set

    var onTabSelectedListener: ((index: Int) -> Unit)? = null

    private val tabContainer: LinearLayoutCompat

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WrapContentTabLayout)

        tabHeight = typedArray.getDimensionPixelSize(R.styleable.WrapContentTabLayout_wctl_c_tab_height,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // The default is 14sp converted to pixels plus 0.5. For example, a scaled density of 2
        // gives 28.5px.
        textSize = typedArray.getDimension(R.styleable.WrapContentTabLayout_wctl_a_text_size,
                14 * context.resources.displayMetrics.scaledDensity + 0.5f)

        textStyle = typedArray.getInt(R.styleable.WrapContentTabLayout_wctl_b_text_style,
                Typeface.NORMAL)
        unselectedColor = typedArray.getColor(R.styleable.WrapContentTabLayout_wctl_h_unselected_color,
                AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
        selectedColor = typedArray.getColor(R.styleable.WrapContentTabLayout_wctl_g_selected_color,
                AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black))
        indicatorColor = typedArray.getColor(R.styleable.WrapContentTabLayout_wctl_d_indicator_color,
                AppUtils.resolveThemeColor(context, R.attr.b1_blue))
        paddingStart = typedArray.getDimensionPixelSize(R.styleable.WrapContentTabLayout_wctl_e_padding_start,
                0)
        paddingEnd = typedArray.getDimensionPixelSize(R.styleable.WrapContentTabLayout_wctl_f_padding_end,
                0)

        // Every attribute is read before recycle; the typed array must not be touched after it.
        typedArray.recycle()

        tabContainer = LinearLayoutCompat(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayoutCompat.HORIZONTAL
        }

        // HorizontalScrollView accepts a single direct child, so all tabs live inside
        // tabContainer.
        this.addView(tabContainer)
    }


    fun setTitles(titles: List<String>, selectedIndex: Int) {
        tabContainer.removeAllViews()
        // The reset ensures the posted click below is not swallowed when selectedIndex equals the
        // previous selection.
        mCurrentIndex = -1
        titles.forEachIndexed { index, title ->
            val itemView = inflateLayout(context, R.layout.row_wrap_content_tab_item).apply {
                // tabHeight falls back to WRAP_CONTENT when the attribute is absent.
                layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tabHeight)
            }
            itemView.leftPadding = paddingStart
            itemView.rightPadding = paddingEnd
            val textView = itemView.findViewById<TextView>(R.id.name)
            textView.text = title
            // textSize is already in pixels, so the PX unit stops it from being scaled a second
            // time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            textView.setTypeface(null, textStyle)
            textView.setIncludeFontPadding(false)
            val line = itemView.findViewById<View>(R.id.line)
            line.backgroundColor = indicatorColor

            itemView.setOnClickListener {
                // Clicking the tab that is already selected does nothing and does not call the
                // listener.
                if (index != mCurrentIndex) {
                    mCurrentIndex = index;
                    for (i in 0 until tabContainer.childCount) {
                        val child = tabContainer.getChildAt(i)
                        if (index == i) {
                            child.findViewById<TextView>(R.id.name).textColor = selectedColor
                            child.findViewById<View>(R.id.line).visibility = View.VISIBLE
                        } else {
                            child.findViewById<TextView>(R.id.name).textColor = unselectedColor
                            child.findViewById<View>(R.id.line).visibility = View.INVISIBLE
                        }
                    }
                    scrollToTab(index)
                    onTabSelectedListener?.invoke(index)
                }
            }
            tabContainer.addView(itemView)
        }

        // Deferred until the items are attached. An out-of-range selectedIndex makes getChildAt
        // return null, so the first tab is chosen instead. An empty title list leaves
        // mCurrentIndex at -1.
        post {
            val view = tabContainer.getChildAt(selectedIndex)
            view?.callOnClick()
            if (view == null && tabContainer.childCount > 0) {
                tabContainer.getChildAt(0).callOnClick()
            }
        }
    }

    private fun scrollToTab(index: Int) {
        post {
            // Centres the tab in the viewport. For example, a width of 1000, a tab width of 200
            // and a tab left of 900 give scrollX 400, so it scrolls to 500. The call is posted so
            // the widths are measured first.
            val scrollX: Int = (this.width - tabContainer.getChildAt(index).width) / 2
            smoothScrollTo(tabContainer.getChildAt(index).left - scrollX, 0)
        }
    }

    /**
     * A plain two-argument constructor is visible from Java, because the primary constructor's
     * defaults do not generate overloads; XML inflation calls this form.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

}
