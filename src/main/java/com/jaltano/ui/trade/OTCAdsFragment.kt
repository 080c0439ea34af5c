/*
 * Shows a paged list of OTC ads for the asset, ad type, payment method and currency that
 * newInstance packs into the fragment arguments. onActivityCreated reads those arguments and wires
 * up pull-to-refresh, a RecyclerView with a load-more adapter and an empty view, then posts the
 * first-page load. Pages of 25 ads are fetched on the io scheduler and delivered on the main
 * thread. The shared refreshing flag keeps first-page and next-page requests from overlapping,
 * while page and hasMore track paging. Tapping an ad's child view runs login, status, price and
 * trade-limit checks in turn before a trade dialog opens; tapping the row opens the merchant
 * screen.
 */
package com.jaltano.ui.trade

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppTheme
import com.jaltano.app.AppTheme.ThemeMode
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.IOTCAccount
import com.jaltano.otc.IOTCAd
import com.jaltano.otc.IOTCAdsResult
import com.jaltano.otc.OTCAccount
import com.jaltano.ui.OTCTradeDialog
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.math.BigDecimal

class OTCAdsFragment : AbsFragment() {

    /**
     * Filled from arguments in onActivityCreated, so reading either field before that throws;
     * adsType is later compared with "sell" to choose the trade direction.
     */
    private lateinit var asset: String
    private lateinit var adsType: String
    /**
     * These empty defaults are always overwritten from the arguments before any request is built.
     */
    private var payment: String = ""
    private var currency = ""

    /**
     * True while any page request is in flight: set in doOnSubscribe and cleared in doFinally, so
     * loadFirstPage and loadNextPage each return early while the other runs.
     */
    private var refreshing = false
    /**
     * Number of the last page merged into the adapter: reset to 1 by a successful first load and
     * incremented only after a successful next-page load.
     */
    private var page = 1
    /**
     * Becomes false once a response holds fewer than 25 ads, after which loadNextPage does nothing
     * until a first-page load sets it again.
     */
    private var hasMore = true

    private lateinit var loadingDialog: LoadingDialog
    private lateinit var adapter: AdsAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_otc_ads
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The arguments must come from newInstance; a missing bundle or key throws here because of
        // the !! operators.
        asset = arguments!!.getString("asset_name")!!
        adsType = arguments!!.getString("ads_type")!!
        payment = arguments!!.getString("payment")!!
        currency = arguments!!.getString("currency")!!

        // The loading dialog is shown only while loadAccount runs. Touching outside does not
        // cancel it, so only a cancel such as back disposes the request.
        loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)

        requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setHeaderView(
            LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
        requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setTargetScrollWithLayout(true)
        // onRefresh swaps the pull animation for the refresh animation and image, then reloads
        // page 1. onPullEnable swaps them back.
        requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                requireView().findViewById<LottieAnimationView>(ViewIds.refreshAnim).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(ViewIds.refreshImage).visibility = View.VISIBLE
                requireView().findViewById<LottieAnimationView>(ViewIds.pullAnim).visibility = View.GONE
                loadFirstPage()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame: a distance of 100 gives frame 10
                    // and 30 gives -4, so the first 50 units yield negative frames.
                    requireView().findViewById<LottieAnimationView>(ViewIds.pullAnim).setFrame(distance / 5 - 10)
                }
            }

            // isOriginState is ignored; every call restores the pull-animation state.
            override fun onPullEnable(isOriginState: Boolean) {
                requireView().findViewById<LottieAnimationView>(ViewIds.refreshAnim).visibility = View.GONE
                requireView().findViewById<ImageView>(ViewIds.refreshImage).visibility = View.GONE
                requireView().findViewById<LottieAnimationView>(ViewIds.pullAnim).visibility = View.VISIBLE
            }
        })

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(SpaceItemDecoration())

        adapter = AdsAdapter(
            activity!!,
            adsType
        )
        // Load-more is attached to the same RecyclerView. Reaching the end calls loadNextPage,
        // which returns at once while a request runs or when hasMore is false.
        adapter.bindToRecyclerView(requireView().findViewById(ViewIds.recyclerView))
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(TransferLoadMoreView())
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            loadNextPage()
        }, requireView().findViewById(ViewIds.recyclerView))
        // The empty-view icon follows the current theme, and its button reruns the first-page
        // load.
        adapter.setEmptyView(
            EmptyView.Builder(activity).also {
                if (AppTheme.manager.getCurrentTheme() == ThemeMode.LIGHT) {
                    it.setIconId(R.drawable.ic_empty_purple)
                } else {
                    it.setIconId(R.drawable.ic_empty)
                }
                it.setMessage(getString(R.string.str_have_no_data))
                it.setButtonClickListener { loadFirstPage() }
            }.build())
        // Each check continues only through its callback, and the whole chain is registered with
        // addDisposable. Own ads and some merchant ads are refused with a snackbar. Sell ads open
        // the trade dialog directly; other types first load the user's account for the ad's token.
        adapter.setOnItemChildClickListener { _, _, position ->
            addDisposable(
                OTCTradeFragment.requireOtcLogin(activity as AbsActivity)
                {
                    if (OTCTradeFragment.checkOtcUserStatus(activity as AbsActivity)) {
                        // The boolean argument is true only when adsType is exactly "sell".
                        OTCTradeFragment.checkPriceAndConfirm(
                            activity as AbsActivity,
                            adsType == "sell",
                            asset,
                            adapter.data[position].price,
                            currency
                        ) {
                            TradeLimitDialogs.loadTradeLimit(
                                activity as AbsActivity,
                                adsType == "sell"
                            ) { otcTradeLimit ->
                                val ad = adapter.data[position]
                                val otcStatus = AccountSessionManager.getInstance().otcLoginStatus
                                // Matching cids mean the ad belongs to the logged-in user.
                                if (ad.cid == otcStatus.cid) {
                                    showSnackbarRes(R.string.otc_trade_can_not_trade_yourself, 1)
                                } else {
                                    // Refused when the ad's tradeWithBM is "0" and the user's role
                                    // is 2.
                                    if (ad.tradeWithBM == "0" && otcStatus.role == 2) {
                                        showSnackbarRes(R.string.otc_trade_can_not_trade_bm, 1)
                                    } else {
                                        if (adsType == "sell") {
                                            OTCTradeDialog(
                                                activity as AbsActivity,
                                                ad,
                                                adsType,
                                                otcLimit = otcTradeLimit
                                            ).show()
                                        } else {
                                            // The dialog opens only if an account for the ad's
                                            // tokenType is found; failures are reported inside
                                            // loadAccount.
                                            loadAccount(ad.tokenType) { otcAccount: IOTCAccount ->
                                                OTCTradeDialog(
                                                    activity as AbsActivity,
                                                    ad,
                                                    adsType,
                                                    otcAccount,
                                                    otcTradeLimit
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
        }
        // A row tap opens the merchant page for the ad's cid, with the same ad type and currency.
        adapter.setOnItemClickListener { _, _, position ->
            ActivityNavigator.openOtcMerchant(
                activity as AbsActivity,
                adapter.data[position].cid,
                adsType,
                currency
            )
        }
        // Posting defers the first load until the current setup pass has finished on the main
        // thread.
        requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).post { loadFirstPage() }
    }

    /**
     * Adds 11dp below every item and leaves the other sides at zero.
     */
    private class SpaceItemDecoration : RecyclerView.ItemDecoration() {
        private val spacing = 11.dpToPx()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.bottom = spacing
        }
    }

    /**
     * Requests page 1 with a page size of 25 and replaces the adapter data. For example, 12 ads
     * end load-more with hasMore false, while exactly 25 keep hasMore true.
     */
    private fun loadFirstPage() {
        if (refreshing) {
            return
        }
        // getAds runs synchronously inside create on the io thread, and an exception it throws
        // reaches the error handler. firstElement takes only the single emitted list.
        addDisposable(Observable.create<List<IOTCAd>> { emitter ->
            val result: IOTCAdsResult =
                JaltanoConfig.getOtcApi().getAds(1, 25, asset, adsType, payment, "", currency)
            if (!emitter.isDisposed) {
                emitter.onNext(result.list)
            }
        }
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                refreshing = true
                // The spinner is started only if it is not already showing, as happens when the
                // request came from a pull gesture.
                if (!requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing()) {
                    requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(true)
                }
            }
            .doFinally {
                requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                refreshing = false
            }
            .subscribe({
                page = 1
                adapter.setNewData(it)
                if (it.size < 25) {
                    adapter.loadMoreEnd(true)
                    hasMore = false
                } else {
                    hasMore = true
                }
            }, {
                // The token-expiry handler gets the error first; a toast is shown only when it
                // reports the error unhandled.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(
                        it,
                        activity,
                        null
                    )
                }
            })

        )
    }

    /**
     * Fetches page + 1 and appends the result. For example, with page 2 a response of 25 ads moves
     * page to 3 and keeps hasMore; 10 ads end loading.
     */
    private fun loadNextPage() {
        if (refreshing || !hasMore) {
            return
        }
        addDisposable(Observable.create<List<IOTCAd>> { emitter ->
            val result: IOTCAdsResult =
                JaltanoConfig.getOtcApi()
                    .getAds(page + 1, 25, asset, adsType, payment, "", currency)
            if (!emitter.isDisposed) {
                emitter.onNext(result.list)
            }
        }
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                refreshing = true
                // Pull-to-refresh is disabled during the request so a refresh cannot start
                // alongside it.
                requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setEnabled(false)
            }
            .doFinally {
                requireView().findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefresh).setEnabled(true)
                refreshing = false
            }
            .subscribe({
                // page advances only on success, so after a failure a retry requests the same page
                // again.
                page++
                if (it.size < 25) {
                    adapter.loadMoreEnd()
                    hasMore = false
                } else {
                    adapter.loadMoreComplete()
                    hasMore = true
                }
                adapter.addData(it)
            }, {
                // Marks the load-more footer as failed before reporting the error.
                adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(
                        it,
                        activity,
                        null
                    )
                }
            })
        )
    }

    /**
     * Finds the OTC account whose asset symbol matches symbol, ignoring case, and builds an
     * OTCAccount whose free balance is balance minus lockedBalance. For example, "10.5" and "2"
     * give "8.5".
     */
    private fun loadAccount(symbol: String, success: ((IOTCAccount) -> Unit)?) {
        addDisposable(
            Observable.create<IOTCAccount> { emitter ->
                val accounts = JaltanoApi.getInstance().otcAccounts
                val otcAccount = accounts.firstOrNull {
                    it.asset.symbol.equals(symbol, ignoreCase = true)
                }?.let { account ->
                    val free =
                        BigDecimal(account.balance).subtract(BigDecimal(account.lockedBalance)).toPlainString()
                    OTCAccount(
                        account.asset.uuid,
                        account.asset.symbol,
                        "",
                        account.asset.scale,
                        free,
                        account.lockedBalance,
                        "",
                        ""
                    )
                }
                if (!emitter.isDisposed) {
                    if (otcAccount == null) {
                        // No matching account ends the request with an error naming the symbol, so
                        // success is not called.
                        emitter.onError(RuntimeException("Cant find asset $symbol"))
                    } else {
                        emitter.onNext(otcAccount)
                    }
                }
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Cancelling the dialog disposes the request; doFinally then dismisses the
                    // dialog on every outcome.
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({
                    success?.invoke(it)
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(
                            it,
                            activity,
                            null
                        )
                    }
                })
        )
    }

    companion object {
        /**
         * Stores the four values under the keys onActivityCreated reads back; passing "sell" as
         * type selects the sell flow.
         */
        fun newInstance(asset: String, type: String, payment: String, currency: String): OTCAdsFragment {
            return OTCAdsFragment().also {
                it.arguments = Bundle().also { bundle ->
                    bundle.putString("asset_name", asset)
                    bundle.putString("ads_type", type)
                    bundle.putString("payment", payment)
                    bundle.putString("currency", currency)
                }
            }
        }
    }
}
