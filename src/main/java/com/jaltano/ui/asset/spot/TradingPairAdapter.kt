package com.jaltano.ui.asset.spot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import one.big.R

/**
 * Cells of the spot asset header's trading-pair grid: the pair name and its last price. Tapping
 * a cell opens that market's trade screen. setItems replaces the list and redraws the grid.
 */
class TradingPairAdapter : BaseAdapter() {

    private val items = ArrayList<TradingPair>()

    fun setItems(pairs: List<TradingPair>) {
        items.clear()
        items.addAll(pairs)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): TradingPair = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.item_spot_trading_pair, parent, false)
        val pair = getItem(position)
        view.findViewById<TextView>(R.id.tradingPairName).text = pair.name
        view.findViewById<TextView>(R.id.tradingPairPrice).text = pair.ticker?.close ?: ""
        view.setOnClickListener { ActivityNavigator.openMarketTradeDetail(it.context, pair) }
        return view
    }
}
