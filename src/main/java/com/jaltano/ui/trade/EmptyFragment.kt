/*
 * Shows the fragment_empty layout and adds no behaviour beyond its base class.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import com.jaltano.fragment.AbsFragment
import one.big.R

class EmptyFragment :AbsFragment(){
    override fun getLayoutId(): Int {
        return R.layout.fragment_empty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
