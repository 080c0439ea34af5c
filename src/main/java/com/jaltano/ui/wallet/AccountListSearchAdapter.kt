/*
 * Binds WalletAsset rows for search results, always hiding the group header views. When a search
 * text is set, the first case-insensitive match of that text inside the symbol is coloured with a
 * theme colour through an HTML font tag. The rest of the symbol stays plain. setSearchText stores
 * the query and rebinds every row, so the colouring follows each change of input.
 */
package com.jaltano.ui.wallet

import android.text.Html
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.WalletAsset
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.toLowerCaseUS
import one.big.R

class AccountListSearchAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_account_list_sort_item) {
    /**
     * Null or blank means no colouring, and the symbol is shown as is.
     */
    private var searchText: String? = null

    override fun convert(holder: BaseViewHolder, item: Any) {
        bindSearchItem(holder, item as WalletAsset)
    }

    protected fun bindSearchItem(helper: BaseViewHolder, data: WalletAsset) {
        helper.getView<TextView>(R.id.tag).visibility = View.GONE
        helper.getView<View>(R.id.ve).visibility = View.GONE
        val finalStr = data.getSymbol()
        if (searchText == null || searchText!!.isBlank()) {
            helper.setText(R.id.assetSymbol, finalStr)
        } else {
            // The match is found in lower-cased copies, but the substrings are cut from the
            // original symbol, so its casing is kept. Example: symbol "UsDT" with search "sd"
            // gives index 1 and length 2, so "U" stays plain, "sD" is coloured and "T" stays
            // plain.
            if (toLowerCaseUS(finalStr).contains(toLowerCaseUS(searchText!!))) {
                val indexOf = toLowerCaseUS(finalStr).indexOf(toLowerCaseUS(searchText!!))
                val length = searchText!!.length
                val beforeMatch = finalStr.substring(0, indexOf)
                val chooseColor = resolveThemeColor(mContext, R.attr.b1_blue)
                val match = finalStr.substring(indexOf, indexOf + length)
                val afterMatch = finalStr.substring(indexOf + length, data.getSymbol().length)
                helper.setText(R.id.assetSymbol, Html.fromHtml(beforeMatch + "<font color=" + chooseColor + ">" + match + "</font>" + afterMatch))
            } else {
                helper.setText(R.id.assetSymbol, finalStr)
            }
        }
        helper.setText(R.id.assetName, data.getName())

    }

    fun setSearchText(inputStr: String) {
        searchText = inputStr
        notifyDataSetChanged()
    }
}
