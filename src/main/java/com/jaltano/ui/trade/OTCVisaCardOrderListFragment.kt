/*
 * Shows a paged, pull-to-refresh list of card buy or sell orders, filtered by currency, status and
 * date range. refresh() works out a date window, asks for the first page of 20 with an empty page
 * token and replaces the list. loadMore() reuses the stored window and nextPageToken to append the
 * next page. Both share the loading flag, so a call made while a request is running returns at
 * once, and hasMore decides whether paging goes on. VisaCardOrderAdapter lays out each row one way
 * for buy orders and another way for sell orders.
 */
package com.jaltano.ui.trade

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.JaltanoException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.ResultCallback
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CardOrder
import com.jaltano.model.PageResult
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import one.big.R
import org.jetbrains.anko.support.v4.withArguments
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OTCVisaCardOrderListFragment : AbsFragment() {

    companion object {

        /**
         * Stores the mode and channel in the fragment arguments, which the lazy isBuy and channel
         * properties read back.
         */
        fun newInstance(isBuy: Boolean, channel: String): OTCVisaCardOrderListFragment {
            return OTCVisaCardOrderListFragment().withArguments(
                    "is_buy" to isBuy,
                    "channel" to channel
            )
        }
    }

    /**
     * refresh turns each fixed range into a start date that many days back, counting today, and
     * ALL into no date bounds.
     */
    enum class DateRange {
        DAY_7,
        DAY_30,
        DAY_90,
        ALL
    }

    /**
     * Falls back to sell mode when the arguments are missing or hold no flag.
     */
    private val isBuy: Boolean by lazy { arguments?.getBoolean("is_buy", false) ?: false }
    /**
     * Sent only with buy requests; sell requests always pass "SIMPLEX" instead.
     */
    private val channel: String? by lazy { arguments?.getString("channel") }
    private lateinit var mAdapter: VisaCardOrderAdapter
    /**
     * Set in doOnSubscribe and cleared in doFinally, so it stays true for the whole of one
     * request.
     */
    private var loading: Boolean = false
    private var hasMore: Boolean = false
    /**
     * Token from the last response; null or empty means the server has no further page.
     */
    private var nextPageToken: String? = null
    /**
     * These filters are read afresh by every request, so a caller changes them and then calls
     * refresh.
     */
    var currency: String? = null
    var status: CardOrder.CardOrderStatus? = null
    var dateRange: DateRange = DateRange.ALL
    /**
     * Only refresh writes these bounds; loadMore reuses them so appended pages fall in the same
     * window as the first page.
     */
    private var startDate: String? = null
    private var endDate: String? = null

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        val srl = view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        srl.setHeaderView(LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
        srl.setTargetScrollWithLayout(true)
        srl.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                // A pull that reaches the threshold swaps the pull animation for the refreshing
                // animation and its background.
                view!!.findViewById<LottieAnimationView>(ViewIds.refreshingAnimView).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(ViewIds.refreshingBgIv).visibility = View.VISIBLE
                view!!.findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.GONE
                this@OTCVisaCardOrderListFragment.refresh()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame, e.g. 100 px gives frame 10 and 40
                    // px gives frame -2.
                    view!!.findViewById<LottieAnimationView>(ViewIds.pullAnimView).frame = distance / 5 - 10
                }
            }

            override fun onPullEnable(enable: Boolean) {
                // Whatever value enable has, this resets the header to its pull state.
                view!!.findViewById<LottieAnimationView>(ViewIds.refreshingAnimView).visibility = View.GONE
                view!!.findViewById<ImageView>(ViewIds.refreshingBgIv).visibility = View.GONE
                view!!.findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.VISIBLE
            }

        })
        mAdapter = VisaCardOrderAdapter(requireActivity(), isBuy)
        mAdapter.bindToRecyclerView(view!!.findViewById(ViewIds.recyclerView))
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(activity)
        mAdapter.disableLoadMoreIfNotFullPage()
        mAdapter.setLoadMoreView(OrderLoadMoreView())
        // The adapter calls loadMore when the last row scrolls into view.
        mAdapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { loadMore() }, view!!.findViewById(ViewIds.recyclerView))
        val emptyView = EmptyView.Builder(activity).apply {
            setIconId(if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.drawable.ic_empty_purple else R.drawable.ic_empty)
            setMessage(getString(R.string.str_have_no_data))
            // The empty view's button retries by running refresh.
            setButtonClickListener { refresh() }
        }.build()
        mAdapter.emptyView = emptyView
        // The copy icon copies the buy order id in buy mode and the sell order id in sell mode.
        mAdapter.setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { _, view, position ->
            if (view.id == R.id.copyIdIv) {
                val order = mAdapter.data[position]
                val idStr = if (isBuy) order.buyOrderId else order.sellOrderId

                AppUtils.copyToClipboard(requireContext(), idStr)
                showSnackbarRes(R.string.str_deposit_address_copy_to_clipboard, 0)
            }
        })
        // Posting delays the first load until the refresh layout has been laid out.
        srl.post { refresh() }
    }

    /**
     * Moves back whole calendar days and keeps the time of day of the given date.
     */
    private fun daysAgo(date: Date, days: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, -days)
        return calendar.time
    }

    fun refresh() {
        // Ignores the call while a refresh or a load-more is running.
        if (loading) return
        addDisposable(Observable.create { emitter: ObservableEmitter<PageResult<List<CardOrder>>> ->
            val now = Date()

            // Counting today, DAY_7 goes back 6 days, giving 7 calendar days; ALL keeps now
            // itself.
            val startDateLocal = when (dateRange) {
                DateRange.DAY_7 -> daysAgo(now, 6)
                DateRange.DAY_30 -> daysAgo(now, 29)
                DateRange.DAY_90 -> daysAgo(now, 89)
                else -> now
            }

            // Only the ALL branch returns the same now instance, so equality here picks out "no
            // bounds".
            if (startDateLocal == now) {
                startDate = null
                endDate = null
            } else {
                val calendar = Calendar.getInstance()
                calendar.time = startDateLocal
                // The start is moved to local midnight. Instant.toString then writes it in UTC, so
                // midnight at UTC+2 becomes 22:00Z on the day before.
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                startDate = org.threeten.bp.Instant.ofEpochMilli(calendar.timeInMillis).toString()

                // The end is 23:59:59.000 local time on the current day.
                calendar.clear()
                calendar.time = now
                calendar[Calendar.HOUR_OF_DAY] = 23
                calendar[Calendar.MINUTE] = 59
                calendar[Calendar.SECOND] = 59
                calendar[Calendar.MILLISECOND] = 0
                endDate = org.threeten.bp.Instant.ofEpochMilli(calendar.timeInMillis).toString()
            }

            // Page size is 20 and the empty token asks for the first page.
            JaltanoApi.getInstance().getVisaOrders(isBuy, currency, status, startDate, endDate, 20, "", if (isBuy) channel else "SIMPLEX", object : ResultCallback<PageResult<List<CardOrder>>> {
                override fun onSuccess(data: PageResult<List<CardOrder>>) {
                    // Drops results that arrive after the subscription was disposed.
                    if (!emitter.isDisposed) {
                        emitter.onNext(data)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            })
        }.firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable: Disposable ->
                    loading = true
                    // A user pull has already shown the spinner; only a refresh started in code
                    // turns it on here.
                    val srl = view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
                    if (!srl.isRefreshing()) {
                        srl.setRefreshing(true)
                    }
                }
                .doFinally(Action {
                    // Runs on success, on error and on dispose alike, so the spinner and the flag
                    // are always reset.
                    view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setRefreshing(false)
                    loading = false
                })
                .subscribe({ result: PageResult<List<CardOrder>> ->
                    nextPageToken = result.pageToken
                    // Replaces the whole list, which drops any pages appended earlier.
                    mAdapter.setNewData(result.data)
                    hasMore = !TextUtils.isEmpty(nextPageToken)
                    if (!hasMore) {
                        // With no token, the first page is also the last, so load-more is closed
                        // right away.
                        mAdapter.loadMoreEnd(true)
                    }
                }, { throwable: Throwable ->
                    if (!TokenExpiryHandler.handleTokenExpiry(throwable)) ErrorToaster.showError(throwable, activity, null)
                }))
    }

    private fun loadMore() {
        if (loading) return

        // A missing token means the last page has already been shown.
        if (!hasMore) return

        // Same filters and date window as the last refresh, with the stored token in place of the
        // empty one.
        addDisposable(Observable.create { emitter: ObservableEmitter<PageResult<List<CardOrder>>> ->
            JaltanoApi.getInstance().getVisaOrders(isBuy, currency, status, startDate, endDate, 20, nextPageToken, if (isBuy) channel else "SIMPLEX", object : ResultCallback<PageResult<List<CardOrder>>> {
                override fun onSuccess(data: PageResult<List<CardOrder>>) {
                    if (!emitter.isDisposed) {
                        emitter.onNext(data)
                    }
                }

                override fun onFailure(e: JaltanoException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            })
        }.firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable: Disposable ->
                    loading = true
                    // Pull-to-refresh is turned off while a page is being appended, so a refresh
                    // cannot replace the list partway through.
                    view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
                }
                .doFinally(Action {
                    view!!.findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = true
                    loading = false
                })
                .subscribe({ result: PageResult<List<CardOrder>> ->
                    nextPageToken = result.pageToken
                    // Appends to the list already shown.
                    mAdapter.addData(result.data)
                    hasMore = !TextUtils.isEmpty(nextPageToken)
                    if (!hasMore) {
                        mAdapter.loadMoreEnd()
                    } else {
                        mAdapter.loadMoreComplete()
                    }
                }, { throwable: Throwable ->
                    mAdapter.loadMoreFail()
                    if (!TokenExpiryHandler.handleTokenExpiry(throwable)) ErrorToaster.showError(throwable, activity, null)
                }))
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_visa_order_list
    }

    /**
     * Rows are recycled, so each branch sets every view it toggles to keep values from showing
     * through between buy and sell rows.
     */
    class VisaCardOrderAdapter(ctx: Context, private val isBuy: Boolean) : BaseAdapter<CardOrder, BaseViewHolder>(R.layout.row_visa_order_item)  {

        /**
         * The time pattern comes from a string resource and is formatted in the device locale.
         */
        private val dateFormat = SimpleDateFormat(ctx.getString(R.string.str_recharge_history_time_format), Locale.getDefault())

        override fun convert(helper: BaseViewHolder, item: CardOrder) {
            if (isBuy) {
                helper.setText(R.id.actionTv, R.string.otc_trade_buy)
                helper.setText(R.id.idTv, item.buyOrderId)

                val totalAmount = item.fiatTotalAmount
                // Buy rows show the fiat total to 3 decimals and the crypto amount to 8, and hide
                // the price block.
                helper.setText(R.id.fiatAmountTv, totalAmount.formatTruncated(3))
                helper.setGone(R.id.priceLayout, false)
                val amount = item.digitalAmount
                helper.setText(R.id.amountTv, amount.formatTruncated(8))

                // The fee is the total minus the base, e.g. 105.5 - 100 gives 5.5, shown truncated
                // to 3 decimals.
                val fee = BigDecimal(item.fiatTotalAmount).subtract(BigDecimal(item.fiatBaseAmount))
                helper.setText(R.id.feeTv, fee.formatTruncatedDecimal(3))
                helper.setText(R.id.feeUnitTv, item.fiatCurrency)

                helper.setVisible(R.id.fiatAmountTv, true)
                helper.setVisible(R.id.fiatUnitTv, true)
                // Buy rows show the fiat amount and fee row.
                helper.setGone(R.id.feeTvLl, true)
            } else {
                helper.setText(R.id.actionTv, R.string.otc_trade_sell)
                helper.setText(R.id.idTv, item.sellOrderId)

                // For sell rows, when formatting throws, the raw value is shown unformatted.
                var totalAmount = item.sellFiatAmount
                try {
                    totalAmount = totalAmount.formatTruncated(3)
                } catch (e: Exception) {
                }
                helper.setText(R.id.fiatAmountTv, totalAmount)
                helper.setGone(R.id.priceLayout, true)
                val price = item.price
                // Price is truncated to 3 decimals and followed by the fiat currency code.
                helper.setText(R.id.priceTv, price.formatTruncated(3) + " " + item.fiatCurrency)
                var amount = item.sellDigitalAmount
                try {
                    amount = amount.formatTruncated(8)
                } catch (e: Exception) {
                }
                helper.setText(R.id.amountTv, amount)

                // setVisible hides the fiat amount but keeps its space, while the fee row is
                // removed from the layout.
                helper.setVisible(R.id.fiatAmountTv, false)
                helper.setVisible(R.id.fiatUnitTv, false)
                helper.setGone(R.id.feeTvLl, false)
            }

            // The selected state lets the action label be styled differently for buy and sell.
            helper.getView<View>(R.id.actionTv).isSelected = isBuy

            helper.setText(R.id.coinNameTv, item.digitalCurrency)
            // Registers the copy icon so the fragment's item-child listener receives its clicks.
            helper.addOnClickListener(R.id.copyIdIv)
            helper.setText(R.id.channelTv, item.channel.name)
            helper.setText(R.id.fiatUnitTv, item.fiatCurrency)
            helper.setText(R.id.amountUnitTv, item.digitalCurrency)
            helper.setText(R.id.timeTv, dateFormat.format(item.createdAt))
            // Maps the three known statuses to labels; any other status gives 0.
            val statusRes = when (item.status) {
                CardOrder.CardOrderStatus.PROCESSING -> R.string.otc_trade_underway
                CardOrder.CardOrderStatus.COMPLETED -> R.string.otc_trade_finish
                CardOrder.CardOrderStatus.CANCELLED -> R.string.otc_trade_cancel
                else -> 0
            }
            helper.setText(R.id.statusTv, statusRes)
        }
    }

}
