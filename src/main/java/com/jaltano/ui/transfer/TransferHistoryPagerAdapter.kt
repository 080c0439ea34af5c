/*
 * Builds one TransferHistoryFragment per account, keyed by that account's assetUuid, and titles
 * each page with the account name; getItem delegates to getHistoryFragment, which callers can also
 * use directly.
 */
package com.jaltano.ui.transfer

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.jaltano.otc.IOTCAccount

class TransferHistoryPagerAdapter(
    private val items: List<IOTCAccount>,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = getHistoryFragment(position)

    fun getHistoryFragment(position: Int): TransferHistoryFragment = TransferHistoryFragment.newInstance(items[position].assetUuid)

    override fun getCount(): Int = items.size

    override fun getPageTitle(position: Int): CharSequence {
        return items[position].name
    }
}
