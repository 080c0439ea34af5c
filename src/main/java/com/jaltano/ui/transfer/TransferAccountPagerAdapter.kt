/*
 * Supplies one TransferAccountFragment per account, titled with the account name; the
 * FragmentManager must be non-null, because a null one throws at construction.
 */
package com.jaltano.ui.transfer

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.jaltano.otc.IOTCAccount

class TransferAccountPagerAdapter(
    private val items: List<IOTCAccount>,
    fm: FragmentManager?
) : FragmentStatePagerAdapter(fm!!) {


    override fun getItem(position: Int): Fragment {
        return TransferAccountFragment.newInstance(items[position])
    }

    override fun getCount(): Int = items.size

    override fun getPageTitle(position: Int): CharSequence {
        return items[position].name
    }
}
