/*
 * Binds each AssetDetail row of a coin list: icon, symbol, 24h volume, price, an optional fiat
 * price and one change column. listType picks the change column's field and how it is formatted,
 * and the picked value is written back into the item's priceChangePercentage24h. A row tap looks
 * up the coin's market by trade name and opens its trade page, or shows a toast when none matches.
 */
package com.jaltano.ui.index

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.AssetDetail
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.formatAbbreviated
import com.jaltano.util.formatPercentage
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.parseFloatOr
import com.jaltano.util.setBackgroundByState
import com.jaltano.util.isLightTheme
import com.jaltano.util.isThrottled

import one.big.R

/**
 * listType 0 or 1 shows priceChangePercentage, 2 totalVolume, 3 turnoverRate, and any other value
 * priceChangePercentage24h.
 */
class ConceptListAdapter(
    private var listType: Int
) : BaseAdapter<Any, BaseViewHolder>(R.layout.item_coin_list) {

    fun getListType(): Int = listType

    override fun convert(holder: BaseViewHolder, item: Any) {
        // Every item must be an AssetDetail; any other type makes this cast throw.
        bindItem(holder, item as AssetDetail)
    }

    protected fun bindItem(holder: BaseViewHolder, item: AssetDetail) {
        holder.getView<ImageView>(R.id.item_coin_logo).loadCoinIcon(item.logoUrl)
        holder.setText(R.id.item_coin_name, item.symbol)

        // 24h volume is empty; fall back to totalVolume
        if (item.totalVolume24h.isEmpty()) item.totalVolume24h = item.totalVolume
        holder.setText(R.id.item_coin_volume, mContext.getString(R.string.str_vol_24h, item.totalVolume24h.formatAbbreviated()))

        // Fiat price conversion
        val fiatPrice = FiatPriceManager.convertAmount(
            "USDT", item.price,
            FiatPriceManager.requestKey
        )
        if (fiatPrice != null) {
            setPriceText(holder.getView(R.id.item_coin_fiat), fiatPrice)
        }
        holder.setVisible(R.id.item_coin_fiat, fiatPrice != null)
        holder.setText(R.id.item_coin_price, item.price)

        // 根据 listType 选择显示的数据
        val displayValue = when (listType) {
            0, 1 -> item.priceChangePercentage
            2 -> item.totalVolume
            3 -> item.turnoverRate
            else -> item.priceChangePercentage24h
        }
        // Overwriting the field means the formatting below always reads the value chosen for this
        // listType.
        item.priceChangePercentage24h = displayValue

        if (listType == 2) {
            // listType 2：显示交易额缩写，不显示背景
            val tv_change = holder.getView<TextView>(R.id.item_coin_change)
            tv_change.text = item.priceChangePercentage24h.formatAbbreviated()
            // 浅色主题下文字设为黑色
            if (isLightTheme()) {
                tv_change.setTextColor(android.graphics.Color.BLACK)
            }
            // 移除背景
            tv_change.background = null
            // For type 2 the volume line shows the symbol, since the change column already carries
            // the volume.
            holder.setText(R.id.item_coin_volume, item.symbol)
        } else {
            // 其他类型：显示百分比，并按涨跌设置背景
            val tv_change = holder.getView<TextView>(R.id.item_coin_change)
            // Type 3 drops the plus prefix, and every other type shows it on positive values.
            tv_change.text = item.priceChangePercentage24h.formatPercentage(usePlusPrefix = getListType() != 3)
            // The sign is read back from the shown text with "%" removed, e.g. "-2.3%" gives -2.3
            // and the falling background.
            tv_change.setBackgroundByState(tv_change.text.toString().replace("%", "").parseFloatOr() >= 0)
        }

        holder.itemView.setOnClickListener { v: View? ->
            val key = this.javaClass.simpleName
            if (isThrottled(key)) return@setOnClickListener
            // An empty tradeName falls back to the symbol with "-USDT", e.g. "BTC" gives
            // "BTC-USDT".
            val tradeName = item.tradeName.takeIf { it.isNotEmpty() } ?: "${item.symbol}-USDT"
            val market = MarketFavouriteManager.getInstance().getMarkets()?.find { it.getName() == tradeName }
            // mContext must be an Activity here, otherwise the cast throws.
            if (market != null) ActivityNavigator.openMainTradePage(mContext as Activity, market, true)
            else Toast.makeText(mContext, R.string.str_no_trade, Toast.LENGTH_SHORT).show()
        }
    }
}
