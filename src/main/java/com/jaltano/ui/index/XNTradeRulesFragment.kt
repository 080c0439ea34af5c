/*
 * Shows the trading rules of one trading zone in a pull-to-refresh list. The zone id and a search
 * text arrive through the arguments set by newInstance. onActivityCreated wires up the refresh
 * header, adapter, empty view and market selector, then posts the first load. Each load fetches
 * rules for the zone and the selected market filter on an io thread. Back on the main thread, it
 * narrows the list by the search text and, while the selector's list is still empty, builds the
 * list of markets. Loads never overlap.
 */
package com.jaltano.ui.index

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.JaltanoApi
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.TradeRules
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.view.EmptyView
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_xn_trade_rules.*
import kotlinx.android.synthetic.main.view_swipe_refresh.*
import one.big.R

class XNTradeRulesFragment : AbsFragment() {


    private var isLoading: Boolean = false
    private var reloadPending: Boolean = false
    private lateinit var adapter: TradeRulesAdapter
    /**
     * Empty means no market filter. The selector sets it, and its "ALL" choice maps back to empty.
     */
    private var filterKey = ""
    private lateinit var tradingZoneId: String
    private var searchKey = ""

    companion object {
        fun newInstance(
            id: String,
            inputStr: String
        ): XNTradeRulesFragment {
            val fragment = XNTradeRulesFragment()
            val bundle = Bundle()
            bundle.putString("id", id)
            bundle.putString("inputStr", inputStr)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_xn_trade_rules

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both arguments must be present; the !! throws if either value is missing or null.
        tradingZoneId = requireArguments().getString("id")!!
        searchKey = requireArguments().getString("inputStr")!!
        refreshLayout.setHeaderView(LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false))
        refreshLayout.setTargetScrollWithLayout(true)
        refreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {

            override fun onRefresh() {
                refreshHeaderView.visibility = View.VISIBLE
                refreshHeaderIv.visibility = View.VISIBLE
                headerRefreshLottieView.visibility = View.GONE
                loadRules()
            }

            override fun onPullDistance(offset: Int) {
                // Negative offsets are ignored. Otherwise the animation frame rises one step per 5
                // pixels of pull, starting from -10, so an offset of 100 gives frame 10.
                if (offset < 0) {
                    return
                }
                headerRefreshLottieView.frame = offset / 5 - 10
            }

            override fun onPullEnable(isRefresh: Boolean) {
                refreshHeaderView.visibility = View.GONE
                refreshHeaderIv.visibility = View.GONE
                headerRefreshLottieView.visibility = View.VISIBLE
            }
        })

        val rulesAdapter = TradeRulesAdapter()
        rulesAdapter.bindToRecyclerView(rvList)
        rulesAdapter.emptyView = EmptyView.Builder(requireActivity())
            .apply {
                if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                    setIconId(R.drawable.ic_empty_purple)
                } else {
                    setIconId(R.drawable.ic_empty)
                }
                setMessage(getString(R.string.str_have_no_data))
                // Retrying from the empty view reruns the load with the current zone and filter.
                setButtonClickListener {
                    loadRules()
                }
            }.build()

        rvList.layoutManager = LinearLayoutManager(requireActivity())
        adapter = rulesAdapter
        selectView.onItemSelectedListener = {
            filterKey = if (it == "ALL") "" else it
            loadRules()
        }
        // Runs the first load on a later pass of the main thread's queue rather than inside
        // onActivityCreated.
        refreshLayout.post {
            loadRules()
        }
    }

    private fun loadRules() {
        // Defers calls made while a request is in flight to one reload after it terminates; the flag
        // is set when the request is subscribed and cleared when it terminates, whether it succeeds
        // or fails.
        if (isLoading) {
            reloadPending = true
            return
        }
        addDisposable(Single.create(SingleOnSubscribe<List<TradeRules>> {
            val list = JaltanoApi.getInstance().getTradingRules(tradingZoneId, filterKey)
            // Skips emitting if the subscriber was disposed while the blocking API call was
            // running.
            if (!it.isDisposed) {
                it.onSuccess(list)
            }
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<io.reactivex.disposables.Disposable> {
                isLoading = true
                // A pull-to-refresh has already turned the spinner on, so this branch only matters
                // for loads started another way, such as the first load or a market change.
                if (!refreshLayout.isRefreshing) {
                    refreshLayout.isRefreshing = true
                }
            })
            .doFinally {
                refreshLayout.isRefreshing = false
                isLoading = false
                if (reloadPending) {
                    reloadPending = false
                    loadRules()
                }
            }
            .doOnDispose { reloadPending = false }
            .subscribe(
                Consumer<List<TradeRules>> {
                    // Search filtering is done here, case-insensitively on marketName, after the
                    // server has already applied the market filter.
                    if (TextUtils.isEmpty(searchKey)) {
                        adapter.setNewData(it)
                    } else {
                        adapter.setNewData(it.filter { (it.marketName.contains(searchKey, true )) })
                    }
                    // The market list is built only while it is empty, normally from the first
                    // response. For each rule, the part after the first '-' or '/' becomes a
                    // market, so "ABC-XYZ" gives "XYZ". Each market is kept once, in the order
                    // first seen.
                    if (marketNames.isEmpty()) {
                        it.map { it.marketName.replace("-", "/").split("/")[1] }
                            .forEach {
                                if (!marketNames.contains(it)) {
                                    marketNames.add(it)
                                }
                            }
                        // With one market or none, the selector stays hidden. With several, "ALL"
                        // goes first as the no-filter choice.
                        if (marketNames.size > 1) {
                            selectView.visibility = View.VISIBLE
                            marketNames.add(0, "ALL")
                            selectView.setData(marketNames)
                        } else {
                            selectView.visibility = View.GONE
                        }
                    }
                },
                Consumer<Throwable> {
                    // The error toast shows only when the token-expiry handler reports that it did
                    // not handle the error.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, requireActivity(), null)
                    }
                }
            ))
    }

    private val marketNames = mutableListOf<String>()

    class TradeRulesAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.item_trade_rules) {

        override fun convert(helper: BaseViewHolder, data: Any) {
            // Each item is cast to TradeRules, so only that type may be put into this adapter.
            val item = data as TradeRules
            bindItem(helper, item)
        }

        protected fun bindItem(helper: BaseViewHolder, item: TradeRules) {
            // The market name is shown with '-' replaced by '/'. Each value below is followed by a
            // space and its unit.
            helper.setText(R.id.assetName, item.marketName.replace("-", "/"))
            helper.setText(R.id.minTradeAmount, item.minTradeAmount + " " + item.minTradeAmountUnit)
            helper.setText(R.id.minPrice, item.minPrice + " " + item.minPriceUnit)
            helper.setText(R.id.minTradeTotal, item.minTradeTotal + " " + item.minTradeTotalUnit)
            helper.setText(R.id.maxTradeTotal, item.maxTradeTotal + " " + item.maxTradeTotalUnit)
        }
    }
}
