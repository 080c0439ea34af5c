/*
 * Pages through a fixed list of fragments: getItem returns the fragment at the given position and
 * getCount is the list size.
 */
package com.jaltano.ui.order

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class OrderPagerAdapter(
    mList: List<Fragment>,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    private var fragments: List<Fragment> = mList

    override fun getItem(i: Int): Fragment {
        return fragments[i]
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
