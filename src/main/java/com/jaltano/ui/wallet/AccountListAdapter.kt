/*
 * Binds each WalletAsset row into a list grouped by the first letter of its symbol. The group
 * header, made of the tag text and the ve view, shows only on the row that starts a new initial.
 * For each row, bindItem takes the upper-cased first character of the symbol and scans data for
 * the first item with the same initial. It then compares that index with adapterPosition - 1, so
 * the header appears only when the two are equal.
 */
package com.jaltano.ui.wallet

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.WalletAsset
import com.jaltano.util.toUpperCaseUS
import one.big.R

class AccountListAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_account_list_sort_item) {
    override fun convert(holder: BaseViewHolder, item: Any) {
        bindItem(holder, item as WalletAsset)
    }

    /**
     * Example: with data [ADA, AVAX, BTC], the row for AVAX at adapterPosition 2 gives 2 - 1 = 1.
     * The first index for 'A' is 0, so its header is hidden.
     */
    protected fun bindItem(helper: BaseViewHolder, item: WalletAsset) {
        val sortLetters = symbolInitial(item)
        val position = findPositionByInitial(sortLetters)
        if(helper.adapterPosition - 1 == position){
            helper.getView<TextView>(R.id.tag).visibility = View.VISIBLE
            helper.getView<View>(R.id.ve).visibility = View.VISIBLE
            helper.setText(R.id.tag, item.getNote())
        }else{
            helper.getView<TextView>(R.id.tag).visibility = View.GONE
            helper.getView<View>(R.id.ve).visibility = View.GONE
        }
        helper.setText(R.id.assetSymbol, item.getSymbol())
        helper.setText(R.id.assetName, item.getName())
    }

    /**
     * Returns the character code of the upper-cased first letter, for example "eth" gives 'E',
     * which is 69.
     */
    private fun symbolInitial(item: WalletAsset): Int {
        return toUpperCaseUS(item.getSymbol())[0].toInt()
    }

    /**
     * A linear scan that casts every item to WalletAsset and returns the first index whose initial
     * matches. It returns -1 when data is empty or no item matches.
     */
    fun findPositionByInitial(initial: Int): Int {
        val size = data.size
        if (size <= 0) return -1
        var i = 0
        while (true) {
            val item = data[i] as WalletAsset
            if (toUpperCaseUS(item.getSymbol())[0].toInt() == initial) {
                return i
            }
            i++
            if (i >= size) {
                return -1
            }
        }
    }
}
