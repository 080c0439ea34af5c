package com.jaltano.ui.asset.spot

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView that lays out all of its rows at full height, for use inside a scrolling parent
 * (the spot asset header), where a normal GridView would show only one row and scroll itself.
 */
class NestGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GridView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
