/*
 * Shows a drawer-style dialog at the start edge that lists margin markets from JaltanoApi, with
 * live prices. Loading starts from onCreate. On success, applyMarkets fills the shared list,
 * reveals the content and subscribes to tickers for the loaded market names. Ticker callbacks
 * patch each market's ticker on the UI thread and redraw the affected rows. A row click passes
 * that MarginMarket to the optional callback and closes the dialog. Dismissing disposes the load
 * and finishes the ticker subscription.
 */
package com.jaltano.ui.index

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.MarketSocketClient
import com.jaltano.SimpleCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.model.MarginMarket
import com.jaltano.model.TickerPatch
import com.jaltano.util.dpToPx
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatSignedPercent
import com.jaltano.util.parseFloatOr
import com.jaltano.util.pickTrendColor
import com.jaltano.view.DiyFontTextView
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R

class MarginMarketSelectorDialog(
    val activity: BaseActivity,
    private val callback: ((MarginMarket) -> Unit)?
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * This one list instance is handed to the adapter in setupViews and in applyMarkets; the
     * ticker handlers patch its entries in place.
     */
    private val items: MutableList<MarginMarket> = mutableListOf()

    private val adapter: MarginMarketAdapter = MarginMarketAdapter()
    private var disposable: Disposable? = null
    private var subscription: SimpleCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
        // Runs after setupViews, because applyMarkets looks up views from the content layout.
        loadMarkets()
    }

    private fun setupViews() {
        setContentView(R.layout.dialog_margin_market_selector)
        // Drawer-like panel sliding in from the start edge
        window?.run {
            setGravity(Gravity.START)
            attributes = attributes.apply {
                width = dpToPx(265)
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
            setWindowAnimations(R.style.LeftDrawerAnim)
        }


        findViewById<RecyclerView>(R.id.margin_rv).run {
            layoutManager = LinearLayoutManager(activity)
            itemAnimator = null
            setHasFixedSize(true)
            addItemDecoration(createDividerDecoration(activity))
            this@MarginMarketSelectorDialog.adapter.bindToRecyclerView(this)
        }
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            callback?.invoke(adapter.getItem(position)!!)
            dismiss()
        }
        // Binds the still-empty list so the RecyclerView has an adapter dataset before loading
        // finishes.
        adapter.setNewData(items)

        setOnShowListener {
        }

        setOnDismissListener {
            disposable?.dispose()
            // Finishing the subscription stops the socket callbacks from updating a closed dialog.
            subscription?.onFinish()
        }


    }


    private fun loadMarkets() {
        // The API call runs on an io thread and the result arrives on the main thread; an empty
        // list is applied like any other, while a thrown exception goes to the error handler.
        disposable = Single.create<List<MarginMarket>> {
            val markets = JaltanoApi.getInstance().loanAssetPairs
            // Skips emitting when the dialog was dismissed during the call.
            if (it.isDisposed) {
                return@create
            }
            it.onSuccess(markets)
        }
            .toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                applyMarkets(it)
            }, {
                // A failed load leaves the list empty.
            })
    }

    private fun applyMarkets(markets: List<MarginMarket>) {
        items.clear()
        items.addAll(markets)
        adapter.setNewData(items)
        // The content is revealed and the spinner hidden only on success.
        findViewById<LinearLayout>(R.id.contentLayout).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.margin_pb).visibility = View.GONE

        // Ends any earlier ticker subscription first, so only one stays active.
        subscription?.onFinish()

        // Live ticker updates for the loaded markets
        subscription = MarketSocketClient.getInstance(AppHolder.app).subscribeTickers(
            items.map { it.name },
            object : MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch> {
                override fun onSnapshot(data: List<TickerPatch>) {
                    activity.runOnUiThread {
                        // A snapshot patch is applied to every market with the same name, and the
                        // whole list is then redrawn once.
                        data.forEach { ticker ->
                            items.forEach { margin ->
                                if (margin.name == ticker.assetPairName) {
                                    margin.ticker.applyPatch(ticker)
                                }
                            }
                        }
                        adapter.notifyDataSetChanged()
                    }
                }

                override fun onUpdate(data: TickerPatch) {
                    activity.runOnUiThread {
                        // Updates for names that are not in the list are dropped.
                        val margin = items.find { it.name == data.assetPairName } ?: return@runOnUiThread
                        margin.ticker.applyPatch(data)
                        // Only the changed row is redrawn; a market missing from the adapter data
                        // gives -1 and is skipped.
                        val position = adapter.data.indexOf(margin)
                        if (position >= 0) {
                            adapter.notifyItemChanged(position)
                        }
                    }
                }

                override fun onError(e: JaltanoException) {
                    // Ticker errors are ignored
                }
            })

    }


    private inner class MarginMarketAdapter : BaseQuickAdapter<MarginMarket, BaseViewHolder>(R.layout.row_spot_selector_item) {

        override fun convert(helper: BaseViewHolder, item: MarginMarket) {
            helper.run {
                setVisible(R.id.leverageTv, true)
                setText(R.id.leverageTv, "${item.leverage} X")
                // Names are split on "-", so "BTC-USDT" shows BTC and /USDT; any parts after the
                // second are ignored.
                val (baseName, quoteName) = item.name.split("-")
                setText(R.id.baseNameTv, baseName)
                setText(R.id.quoteNameTv, "/$quoteName")

                val priceTv = helper.getView<DiyFontTextView>(R.id.priceTv)
                val changeTv = helper.getView<DiyFontTextView>(R.id.changeTv)
                // A change of exactly zero counts as a rise, so the price and change use the rise
                // color.
                val isRise = item.ticker.dailyChangePerc.parseFloatOr() >= 0f

                // A blank close shows the placeholder; otherwise the price is truncated to
                // quoteScale digits.
                priceTv.text = if (item.ticker.close.isBlank()) {
                    "- -"
                } else {
                    item.ticker.close.formatTruncated(item.quoteScale, false)
                }
                priceTv.setTextColor(pickTrendColor(isRise))

                // Only rises, including zero, get an explicit "+" added in front.
                changeTv.text = "${if (isRise) "+" else ""}${
                    item.ticker.dailyChangePerc.formatSignedPercent()
                }"
                changeTv.setTextColor(pickTrendColor(isRise))


            }
        }
    }
}
