/*
 * A horizontal row inflated from view_itt with an icon, a left TextView and a right DashTextView.
 * It offers setters for the texts, text sizes and icon size.
 */
package com.jaltano.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import one.big.R
import one.big.R.id as ViewIds

class SimpleLineView(context: Context, attr: AttributeSet? = null) :
    LinearLayout(context, attr) {
    init {
        // Passing this as the root attaches the layout's children directly to this LinearLayout.
        View.inflate(context, R.layout.view_itt, this)
        gravity = Gravity.CENTER_VERTICAL
        // stretch to the parent's width once the view has been attached
        post {
            // layoutParams is null until a parent assigns them, which is why this runs in post and
            // uses a safe call.
            layoutParams?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    fun setTexts(l: String, r: String) {
        findViewById<TextView>(ViewIds.leftTv).text = l
        findViewById<DashTextView>(ViewIds.rightTv).text = r
    }

    /**
     * wh is in raw pixels, not dp; the icon's existing params are changed in place, and nothing
     * happens if it has none.
     */
    fun setIconWH(wh: Int) {
        findViewById<ImageView>(ViewIds.icon).layoutParams?.apply {
            width = wh
            height = wh
        }
    }

    fun getLeftTv() = findViewById<TextView>(ViewIds.leftTv)
    fun getRightTv() = findViewById<DashTextView>(ViewIds.rightTv)
    fun getIcon() = findViewById<ImageView>(ViewIds.icon)

    /**
     * Both sizes are interpreted as sp.
     */
    fun setTextSizes(leftSize: Float, rightSize: Float) {
        findViewById<TextView>(ViewIds.leftTv).textSize = leftSize
        findViewById<DashTextView>(ViewIds.rightTv).textSize = rightSize
    }
}
