/*
 * Shows a left-side drawer dialog that lists contract instruments in two groups. It highlights the
 * row for the current symbol and hands the tapped instrument to an optional callback before
 * closing. Rows come from the cached instrument pair, or from an asynchronous refresh when nothing
 * is cached. While the dialog is on screen, a socket subscription pushes price changes into the
 * rows, through a symbol-keyed map of text views, and into the cached instruments. The dialog
 * opens the feed on show and releases it on dismiss, along with any pending refresh.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Instrument
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.dpToPx
import com.jaltano.util.formatPercentageDecimal
import com.jaltano.util.formatWithDigits
import com.jaltano.util.hide
import com.jaltano.util.inflateLayout
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import com.jaltano.util.truncateScale
import com.jaltano.view.DiyFontTextView
import io.reactivex.disposables.Disposable
import one.big.R

class ContractMarketSelector(val activity: BaseActivity, private val currentSymbol: String, private val onSelect: ((Instrument) -> Unit)?)
    : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Live instrument feed, opened when the dialog is shown and cancelled on dismiss.
     */
    private var subscription: BFWSSubscription? = null
    private var disposable: Disposable? = null
    /**
     * Price and change views for each symbol, rebuilt by showInstruments. If a symbol is in both
     * lists, only the row added last (the one in the second container) stays in the map, so pushed
     * updates reach only that row.
     */
    private val priceViews = mutableMapOf<String, Pair<TextView, TextView>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWindow()
        loadInstruments()
    }

    private fun setupWindow() {
        setContentView(R.layout.dialog_contract_market_selector)

        // Anchors the window to the start edge, 265 dp wide and full height, with a drawer
        // animation.
        window?.apply {
            setGravity(Gravity.START)
            attributes = attributes.apply {
                width = dpToPx(265)
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            setWindowAnimations(R.style.LeftDrawerAnim)
        }

        // Because the feed is tied to show and dismiss, pushes do not run while the dialog is off
        // screen.
        setOnShowListener {
            subscribe(it)
        }

        setOnDismissListener {
            unsubscribe(it)
        }
    }

    private fun subscribe(di: DialogInterface) {
        subscription = BFWS.getInstance(AppHolder.getApp()).instruments(object : BFWSDataListener<List<Instrument>, List<Instrument>> {

            override fun snapshot(snapshot: List<Instrument>) {
                applyInstruments(snapshot)
            }

            override fun update(update: List<Instrument>) {
                applyInstruments(update)
            }

            // Snapshot and update take the same path: refresh any bound rows, then copy matching
            // values into the cached instruments so later readers see current prices.
            private fun applyInstruments(list : List<Instrument>) {
                list.forEach {
                    priceViews[it.symbol]?.let { pairView ->
                        bindRow(pairView.first, pairView.second, it)
                    }
                }

                // Keep the cached instrument lists in step with the pushed values
                SymbolCache.instrumentPair?.let { pair ->
                    for (instruments in listOf(pair.first, pair.second)) {
                        // Searches the pushed list linearly for each cached instrument; cached
                        // entries with no pushed match keep their old values.
                        for (instrument in instruments) {
                            list.firstOrNull { it.symbol == instrument.symbol }?.let {
                                instrument.update(it)
                            }
                        }
                    }
                }

            }
        })
    }

    private fun unsubscribe(di: DialogInterface) {
        subscription?.unsubscribe()
        disposable?.dispose()
    }

    /**
     * Without a cached pair, the refresh result is awaited; its disposable is kept so that
     * dismissing first cancels it.
     */
    private fun loadInstruments() {
        val instruments = SymbolCache.instrumentPair
        if (instruments != null) {
            showInstruments(instruments.first, instruments.second)
        } else {
            disposable = SymbolCache.refreshInstruments({
                showInstruments(it.first, it.second)
            })
        }
    }

    private fun showInstruments(listAll: List<Instrument>, listPrefer: List<Instrument>) {
        findViewById<LinearLayout>(ViewIds.usdtContainer).removeAllViews()
        findViewById<LinearLayout>(ViewIds.coinContainer).removeAllViews()
        // Clearing the views and the map together keeps priceViews pointing only at rows that
        // exist.
        priceViews.clear()

        // The pair's second list fills the first container, and its first list fills the second.
        addRows(findViewById<LinearLayout>(ViewIds.usdtContainer), listPrefer)
        addRows(findViewById<LinearLayout>(ViewIds.coinContainer), listAll)

        show(findViewById<ScrollView>(ViewIds.scrollView))
        hide(findViewById<ProgressBar>(ViewIds.progressBar))
    }

    private fun addRows(group: ViewGroup, list: List<Instrument>) {
        list.forEach { instrument ->
            val view = activity.inflateLayout(R.layout.row_contract_market_selector)
            view.findViewById<DiyFontTextView>(ViewIds.mTvSymbolRowSelector).text = instrument.symbol
            bindRow(view.findViewById<DiyFontTextView>(ViewIds.priceTv), view.findViewById<DiyFontTextView>(ViewIds.changeTv), instrument)
            priceViews[instrument.symbol] = Pair(view.findViewById<DiyFontTextView>(ViewIds.priceTv), view.findViewById<DiyFontTextView>(ViewIds.changeTv))
            // Highlights the row whose symbol equals the one passed in at construction.
            view.isSelected = instrument.symbol == currentSymbol
            view.setOnClickListener {
                onInstrumentClick(instrument)
            }
            group.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52))
        }
    }

    /**
     * Dismissing also fires the dismiss listener, so the feed is closed after every pick.
     */
    private fun onInstrumentClick(instrument: Instrument) {
        onSelect?.invoke(instrument)
        dismiss()
    }

    private fun bindRow(latestPrice: TextView, changeRate: TextView, instrument: Instrument) {
        // A zero change counts as up because the test is signum >= 0; the price and change texts
        // share this colour.
        val isUp = instrument.last24hPriceChange.toBigDecimal().truncateScale(4).signum() >= 0
        latestPrice.setTextColor(pickTrendColor(isUp))
        // Falls back to two decimal places when the symbol has no cached entry.
        val priceScale = (SymbolCache.getSymbol(instrument.symbol))?.pricePrecision ?: 2
        latestPrice.text = instrument.latestPrice.formatWithDigits(priceScale)

        changeRate.setTextColor(pickTrendColor(isUp))
        changeRate.text = instrument.last24hPriceChange.formatPercentageDecimal(shouldSign = true)
    }
}
