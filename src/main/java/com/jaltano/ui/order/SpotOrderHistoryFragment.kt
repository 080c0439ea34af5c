/*
 * Shows a user's paged spot trade history and lets them narrow it by market, date range and side
 * through three drop-down popups. Each load goes through an Rx Single that wraps the
 * callback-based getTrades call. isLoading is set on subscribe and cleared in doFinally, so only
 * one page request runs at a time. The first page replaces the list and the next page appends to
 * it, keyed by the page token the server returned last. The filter popups change fields such as
 * baseNameFilter, marketId, directionFilter, startDate and endDate, then call loadFirstPage, which
 * reads those fields when it builds the request.
 */
package com.jaltano.ui.order

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.app.AppTheme
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Order
import com.jaltano.model.PageResult
import com.jaltano.model.TradeRecord
import com.jaltano.ui.DateTimePickerDialog
import com.jaltano.util.*
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.view.EmptyView
import io.reactivex.Single
import io.reactivex.SingleEmitter
import kotlinx.android.synthetic.main.fragment_spot_order_history.*
import one.big.R
import org.threeten.bp.Instant
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements EmptyView.ResetLoadingListener so the empty view can ask for a fresh first page
 * through resetLoading.
 */
class SpotOrderHistoryFragment : AbsFragment(), EmptyView.ResetLoadingListener {

    private lateinit var adapter: TradeRecordAdapter

    // Pagination state
    private var isLoading = false
    /**
     * Token for the next request. It is null before the first load, and an empty or null value
     * after a load means the server has no further pages.
     */
    private var nextPageToken: String? = null

    /**
     * Read from the "uuId" argument in initViews and passed unchanged as the first getTrades
     * argument. It is null if that argument is absent.
     */
    private var userUuid: String? = null
    /**
     * Invoked when each first-page load finishes, whether it succeeded or failed, with true when
     * the adapter then holds no rows.
     */
    private var onEmptyCallback: ((Boolean) -> Unit)? = null

    /**
     * Set only by a base-only market filter, to the matched market's baseAssetUuid. It is cleared
     * every time the market popup is applied.
     */
    private var marketId: String? = null
    /**
     * Cleared when a response carries no page token. loadNextPage refuses to run while it is
     * false, and each first-page load recomputes it.
     */
    private var hasMorePages = true
    private var orderStatus = Order.OrderState.CLOSED

    /**
     * Holds a full "BASE-QUOTE" market name, or is empty. Apart from clearing, it is only assigned
     * a name that contains a dash, which showMarketFilter relies on when it splits the name back
     * into two parts.
     */
    private var baseNameFilter = ""
    /**
     * Set when only a base symbol was entered, and used only to refill the base input when the
     * popup reopens. It is never passed to getTrades.
     */
    private var quoteNameFilter = ""

    /**
     * Empty for all sides, otherwise "BID" or "ASK". A blank value is sent to the server as null.
     */
    private var directionFilter = ""

    private var endDate = Date()
    /**
     * Defaults to a 30-day window ending now. This matches the span the month preset selects and
     * the span the time popup recognises as 29.
     */
    private var startDate: Date = endDate.minusDays(29)

    override fun getLayoutId(): Int {
        return R.layout.fragment_spot_order_history
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Nothing is requested unless the user is logged in with a valid session.
        if (isLoggedIn() && isSessionValid()) {
            loadFirstPage()
        }
    }

    private fun initViews() {
        // requireArguments throws if the fragment was created without arguments.
        userUuid = requireArguments().getString("uuId")
        swipeRefresh.setOnPullRefreshListener { loadFirstPage() }
        adapter = TradeRecordAdapter()
        adapter.bindToRecyclerView(mRecyclerView)

        // Setup empty view
        val emptyBuilder = EmptyView.Builder(activity)
        // The empty-state icon follows the current theme: the purple variant for the light theme,
        // the default icon otherwise.
        if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            emptyBuilder.setIconId(R.drawable.ic_empty_purple)
        } else {
            emptyBuilder.setIconId(R.drawable.ic_empty)
        }
        emptyBuilder.setMessage(getString(R.string.str_have_no_data))
        emptyBuilder.setButtonClickListener { loadFirstPage() }
        adapter.setEmptyView(emptyBuilder.build())

        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(com.jaltano.view.OrderLoadMoreView())
        // The load-more footer fires loadNextPage as the list nears its end. loadNextPage's own
        // guards drop calls made while a load is running or after the last page.
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { loadNextPage() }, mRecyclerView)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Pull-to-refresh is allowed only at the top of the list. A first visible position
                // of 0, or -1 when nothing is visible, enables it; any larger position disables
                // it.
                val firstVisibleItem = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                swipeRefresh.isEnabled = firstVisibleItem <= 0
            }
        })
        marketNameLl.setOnClickListener { showMarketFilter() }
        timeNameLl.setOnClickListener { showTimeFilter() }
        directionNameLl.setOnClickListener { showDirectionFilter() }
    }

    /**
     * Called from the empty view and takes the same path as a pull-to-refresh.
     */
    override fun resetLoading() {
        loadFirstPage()
    }

    /**
     * Load first page
     */
    fun loadFirstPage() {
        // A call made while any page is loading is ignored, including one triggered by a filter
        // change. The changed filter fields still apply to the next load that does run.
        if (isLoading) return
        // doOnSubscribe sets isLoading before the request starts. doFinally clears it after
        // success, error or disposal, so the guard above cannot stay stuck.
        addDisposable(
            Single.create<PageResult<List<TradeRecord>>> { emitter -> doLoadFirstPage(emitter) }
                .applySchedulers()
                .doOnSubscribe { this.onFirstPageStart() }
                .doFinally { this.onFirstPageEnd() }
                .subscribe({ this.onFirstPageData(it) }, ::onPageError)
        )
    }

    /**
     * Builds the request from the current filter fields. Blank strings become null, so the server
     * sees no filter rather than an empty value.
     */
    private fun doLoadFirstPage(emitter: SingleEmitter<PageResult<List<TradeRecord>>>) {
        val baseName = if (baseNameFilter.isNotBlank()) baseNameFilter else null
        val direction = if (directionFilter.isNotBlank()) directionFilter else null
        val calendar = Calendar.getInstance()

        // Start of the range: the local midnight that begins startDate.
        calendar.time = startDate
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Instant.toString prints ISO-8601 in UTC, so the local midnight shifts by the zone
        // offset. In a zone eight hours ahead of UTC it prints as 16:00:00Z of the previous day.
        val startDateStr = Instant.ofEpochMilli(calendar.timeInMillis).toString()

        // clear resets every calendar field before the same instance is reused for the end bound.
        calendar.clear()
        calendar.time = endDate
        // End of the range: 23:59:59 local time on endDate, with milliseconds set to zero.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 0)
        val endDateStr = Instant.ofEpochMilli(calendar.timeInMillis).toString()

        // Page size is 20, and a null token asks for the first page.
        JaltanoApi.getInstance().getTrades(
                userUuid,
                marketId,
                baseName,
                direction,
                startDateStr,
                endDateStr,
                20,
                null,
                object : ResultCallback<PageResult<List<TradeRecord>>> {
                    override fun onSuccess(result: PageResult<List<TradeRecord>>) {
                        // The isDisposed checks stop results from being delivered after the
                        // subscription is gone, for example when the fragment's disposables were
                        // cleared mid-call. Without them, RxJava would pass a late error to its
                        // global error handler.
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(result)
                        }
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }
                }
        )
    }

    /**
     * Shows the spinner for loads not started by a pull gesture, such as filter changes and the
     * empty-view button. A pull gesture already shows it.
     */
    private fun onFirstPageStart() {
        isLoading = true
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true)
        }
    }

    /**
     * Runs from doFinally, so it also runs after an error or disposal.
     */
    private fun onFirstPageEnd() {
        swipeRefresh.setRefreshing(false)
        isLoading = false
        onEmptyCallback?.invoke(adapter.data.isEmpty())
    }

    /**
     * setNewData replaces all rows, so results from a previous filter are not kept alongside the
     * new ones.
     */
    private fun onFirstPageData(result: PageResult<List<TradeRecord>>) {
        nextPageToken = result.pageToken
        adapter.setNewData(result.data)
        // An empty token means this was the only page. loadMoreEnd(true) then hides the load-more
        // footer instead of showing an end marker.
        hasMorePages = !TextUtils.isEmpty(nextPageToken)
        if (!hasMorePages) {
            adapter.loadMoreEnd(true)
        }
    }

    /**
     * Shared by both page loads. Errors that TokenExpiryHandler reports as handled show nothing
     * here; all others go to ErrorToaster.
     */
    private fun onPageError(e: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(e)) {
            return
        }
        ErrorToaster.showError(e, activity, null)
    }

    /**
     * Load more page
     */
    private fun loadNextPage() {
        // Runs only when no load is in progress and the previous response left a token.
        if (isLoading || !hasMorePages) return
        addDisposable(
            Single.create<PageResult<List<TradeRecord>>> { emitter -> doLoadNextPage(emitter) }
                .applySchedulers()
                .doOnSubscribe { this.onNextPageStart() }
                .doFinally { this.onNextPageEnd() }
                .subscribe({ this.onNextPageData(it) }, ::onPageError)
        )
    }

    /**
     * Uses the same filter and date bounds as doLoadFirstPage, recomputed from the current fields.
     * The two methods must stay in step, or later pages would be fetched under different filters
     * than the first.
     */
    private fun doLoadNextPage(emitter: SingleEmitter<PageResult<List<TradeRecord>>>) {
        val baseName = if (baseNameFilter.isNotBlank()) baseNameFilter else null
        val direction = if (directionFilter.isNotBlank()) directionFilter else null
        val calendar = Calendar.getInstance()

        calendar.time = startDate
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startDateStr = Instant.ofEpochMilli(calendar.timeInMillis).toString()

        calendar.clear()
        calendar.time = endDate
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 0)
        val endDateStr = Instant.ofEpochMilli(calendar.timeInMillis).toString()

        // Passes the token from the previous response so the server continues where it stopped.
        JaltanoApi.getInstance().getTrades(
                userUuid,
                marketId,
                baseName,
                direction,
                startDateStr,
                endDateStr,
                20,
                nextPageToken,
                object : ResultCallback<PageResult<List<TradeRecord>>> {
                    override fun onSuccess(result: PageResult<List<TradeRecord>>) {
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(result)
                        }
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }
                }
        )
    }

    /**
     * Pull-to-refresh is blocked while a page is being appended, so a refresh cannot replace the
     * list mid-append.
     */
    private fun onNextPageStart() {
        isLoading = true
        swipeRefresh.isEnabled = false
    }

    /**
     * Re-enables refresh whatever the scroll position is. The scroll listener adjusts it again on
     * the next scroll.
     */
    private fun onNextPageEnd() {
        swipeRefresh.isEnabled = true
        isLoading = false
    }

    /**
     * Appends the rows. With no token left, the footer shows the end marker; otherwise
     * loadMoreComplete resets it so the next scroll can fetch again.
     */
    private fun onNextPageData(result: PageResult<List<TradeRecord>>) {
        nextPageToken = result.pageToken
        adapter.addData(result.data)
        hasMorePages = !TextUtils.isEmpty(nextPageToken)
        if (!hasMorePages) {
            adapter.loadMoreEnd()
        } else {
            adapter.loadMoreComplete()
        }
    }

    /**
     * Market popup: the user types a base symbol and may pick a quote from a grid. Applying checks
     * the pair against MarketFavouriteManager's markets and stores it in one of two filter forms.
     */
    private fun showMarketFilter() {
        val popupWindow = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val contentView = inflateView(parentAct, R.layout.view_order_market_name_filter)

        val baseNameEt = contentView.findViewById<EditText>(one.big.R.id.baseNameEt)
        applyInputTransformation(baseNameEt)
        // Refills the inputs from the stored filter. A "BASE-QUOTE" name is split into the text
        // box and a selected quote label, so "ETH-USDT" gives "ETH" and "USDT". A base-only filter
        // refills only the text box.
        if (baseNameFilter.isNotBlank()) {
            val split = baseNameFilter.split("-")
            val (first, second) = split[0] to split[1]
            contentView.findViewById<EditText>(one.big.R.id.baseNameEt).setText(first)
            contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).text = second
            contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).isSelected = true
        } else if (quoteNameFilter.isNotBlank()) {
            contentView.findViewById<EditText>(one.big.R.id.baseNameEt).setText(quoteNameFilter)
        }

        // Tapping the quote label toggles the quote grid between shown and gone.
        contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).setOnClickListener {
            val gridVisible = contentView.findViewById<GridView>(one.big.R.id.gridView)
            if (gridVisible.isGone) {
                gridVisible.show()
            } else {
                gridVisible.hide()
            }
        }

        val markets = MarketFavouriteManager.getInstance().markets
        // Quote choices are the distinct quote names of the known markets, in first-seen order. If
        // none are loaded, three fixed quotes are offered.
        var marketUnitList = markets
            .map { it.quoteName }.distinct().toMutableList()

        if (marketUnitList.isEmpty()) {
            marketUnitList.add("USDT")
            marketUnitList.add("BTC")
            marketUnitList.add("ETH")
        }

        val gridAdapter = MarketNameAdapter()
        gridAdapter.setItems(marketUnitList)
        // Picking a grid cell writes the quote into the label and marks it selected. isSelected is
        // what later tells apply that a quote was chosen, since otherwise the label holds prompt
        // text.
        contentView.findViewById<GridView>(one.big.R.id.gridView)
            .setOnItemClickListener { _, _, position, _ ->
                contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv)
                    .text = gridAdapter.items[position]
                contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).isSelected = true
            }
        contentView.findViewById<GridView>(one.big.R.id.gridView).adapter = gridAdapter

        // Clearing empties the base input and returns the label to its prompt, unselected.
        contentView.findViewById<DittoTextView>(one.big.R.id.clearInputBtn).setOnClickListener {
            contentView.findViewById<EditText>(one.big.R.id.baseNameEt).text = null
            contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).setText(R.string.choice_order_quote_unit)
            contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).isSelected = false
        }

        contentView.findViewById<DittoTextView>(one.big.R.id.applyBtn).setOnClickListener {
            // All market filters are cleared before validation. A rejected entry therefore returns
            // with no market filter stored and no reload, and the next load from any source runs
            // without a market filter.
            marketId = null
            quoteNameFilter = ""
            baseNameFilter = ""
            val baseCurrencyStr = contentView.findViewById<EditText>(one.big.R.id.baseNameEt).text.toString()
            val quoteCurrStr = if (contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).isSelected)
                contentView.findViewById<DittoTextView>(one.big.R.id.quoteNameTv).text.toString() else ""

            // A quote without a base is rejected.
            if (baseCurrencyStr.isBlank() && quoteCurrStr.isNotBlank()) {
                showSnackbarRes(R.string.error_invalid_market_name, 1)
                return@setOnClickListener
            }

            // A blank base with no quote leaves marketName empty. That skips validation and
            // reloads with no market filter.
            var marketName = ""
            if (baseCurrencyStr.isNotBlank()) {
                marketName = if (quoteCurrStr.isNotBlank()) "$baseCurrencyStr-$quoteCurrStr" else baseCurrencyStr
            }

            if (marketName.isNotBlank()) {
                // Input is upper-cased before lookup; Locale.ROOT keeps the result the same in
                // every device locale.
                marketName = marketName.uppercase(Locale.ROOT)
                if (!marketName.contains("-")) {
                    // Base-only input: markets are de-duplicated by name, then the first whose
                    // baseName matches wins, and its baseAssetUuid becomes marketId. For example,
                    // "eth" becomes "ETH" and matches the first market with base ETH.
                    val pair = MarketFavouriteManager.getInstance().markets
                        .distinctBy { it.name }
                        .find { it.baseName.equals(marketName, ignoreCase = true) }
                    if (pair != null) {
                        marketId = pair.baseAssetUuid
                        quoteNameFilter = pair.baseName
                    } else {
                        showSnackbarRes(R.string.error_invalid_market_name, 1)
                        return@setOnClickListener
                    }

                } else if (MarketFavouriteManager.getInstance().getMarketByName(marketName) != null) {
                    baseNameFilter = marketName
                } else {
                    showSnackbarRes(R.string.error_invalid_market_name, 1)
                    return@setOnClickListener
                }
            }

            // Reload list
            loadFirstPage()
            popupWindow.dismiss()
        }

        // Tapping the shade behind the content closes the popup without applying anything.
        contentView.findViewById<View>(one.big.R.id.shadowView).setOnClickListener { popupWindow.dismiss() }
        popupWindow.contentView = contentView
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // A background drawable together with focus and outside-touch settings lets taps outside
        // the window dismiss it.
        popupWindow.setBackgroundDrawable(ColorDrawable())
        // The popup is anchored under filterLayout, the same anchor the other two popups use.
        popupWindow.showAsDropDown(filterLayout, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Time popup: edits a draft range in tempStartDate and tempEndDate. The preset buttons, the
     * date pickers and reset all change these drafts. Only confirm copies them into startDate and
     * endDate and reloads.
     */
    private fun showTimeFilter() {
        val popupWindow = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val contentView = inflateView(parentAct, R.layout.view_order_time_filter)

        // The drafts start from the committed range, and dismissing the popup discards them.
        var tempEndDate = endDate
        var tempStartDate = startDate
        val calInstance = Calendar.getInstance()
        calInstance.time = endDate
        // The span in days is endDay minus startDay, after startDay is rebased into endDate's year
        // by subtracting the length of each year passed. For example, a start on day 350 of a
        // 365-day year and an end on day 14 of the next year give startDay -15 and a span of 29.
        val endDay = calInstance.get(Calendar.DAY_OF_YEAR)
        val endYear = calInstance.get(Calendar.YEAR)
        calInstance.clear()
        calInstance.time = startDate
        var startDay = calInstance.get(Calendar.DAY_OF_YEAR)
        while (calInstance.get(Calendar.YEAR) < endYear) {
            startDay -= calInstance.getActualMaximum(Calendar.DAY_OF_YEAR)
            calInstance.add(Calendar.YEAR, 1)
        }
        // A span of 6, 29 or 89 highlights the 7-day, 30-day or 90-day preset, counting both end
        // days. Any other span highlights none.
        when (endDay - startDay) {
            6 -> {
                contentView.findViewById<DittoTextView>(one.big.R.id.sevenDaysTv).isSelected = true
            }
            29 -> {
                contentView.findViewById<DittoTextView>(one.big.R.id.moDaysTv).isSelected = true
            }
            89 -> {
                contentView.findViewById<DittoTextView>(one.big.R.id.threeMoDaysTv).isSelected = true
            }
        }

        // Each preset sets the draft end to now and the start the matching number of days back. It
        // then refreshes the labels and deselects the other two presets.
        contentView.findViewById<DittoTextView>(one.big.R.id.sevenDaysTv).setOnClickListener {
            contentView.findViewById<DittoTextView>(one.big.R.id.sevenDaysTv).isSelected = true
            tempEndDate = Date()
            tempStartDate = tempEndDate.minusDays(6)
            refreshDateTexts(contentView, tempStartDate, tempEndDate)
            contentView.findViewById<DittoTextView>(one.big.R.id.moDaysTv).isSelected = false
            contentView.findViewById<DittoTextView>(one.big.R.id.threeMoDaysTv).isSelected = false
        }
        contentView.findViewById<DittoTextView>(one.big.R.id.moDaysTv).setOnClickListener {
            contentView.findViewById<DittoTextView>(one.big.R.id.moDaysTv).isSelected = true
            tempEndDate = Date()
            tempStartDate = tempEndDate.minusDays(29)
            refreshDateTexts(contentView, tempStartDate, tempEndDate)
            contentView.findViewById<DittoTextView>(one.big.R.id.sevenDaysTv).isSelected = false
            contentView.findViewById<DittoTextView>(one.big.R.id.threeMoDaysTv).isSelected = false
        }
        contentView.findViewById<DittoTextView>(one.big.R.id.threeMoDaysTv).setOnClickListener {
            contentView.findViewById<DittoTextView>(one.big.R.id.threeMoDaysTv).isSelected = true
            tempEndDate = Date()
            tempStartDate = tempEndDate.minusDays(89)
            refreshDateTexts(contentView, tempStartDate, tempEndDate)
            contentView.findViewById<DittoTextView>(one.big.R.id.sevenDaysTv).isSelected = false
            contentView.findViewById<DittoTextView>(one.big.R.id.moDaysTv).isSelected = false
        }
        // Shows the committed range when the popup opens.
        refreshDateTexts(contentView, tempStartDate, tempEndDate)

        // The picker callback receives the picked date and the unchanged other bound, and stores
        // both in the drafts.
        contentView.findViewById<DittoTextView>(one.big.R.id.startTimeTv).setOnClickListener {
            pickDate(contentView, tempStartDate, tempEndDate, R.string.str_start_time, true) { selected, other ->
                tempStartDate = selected; tempEndDate = other
            }
        }
        contentView.findViewById<DittoTextView>(one.big.R.id.endTimeTv).setOnClickListener {
            pickDate(contentView, tempEndDate, tempStartDate, R.string.str_end_time, false) { selected, other ->
                tempEndDate = selected; tempStartDate = other
            }
        }

        // Reset behaves as a tap on the 30-day preset.
        contentView.findViewById<View>(R.id.resetTv).setOnClickListener {
            contentView.findViewById<DittoTextView>(one.big.R.id.moDaysTv).callOnClick()
        }
        // Confirm commits the drafts before reloading, so the new range is kept even if
        // loadFirstPage ignores this call because a load is running.
        contentView.findViewById<View>(R.id.confirmTv).setOnClickListener {
            endDate = tempEndDate
            startDate = tempStartDate
            loadFirstPage()
            popupWindow.dismiss()
        }
        contentView.findViewById<View>(R.id._shadowView).setOnClickListener { popupWindow.dismiss() }
        popupWindow.contentView = contentView
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.showAsDropDown(filterLayout, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Opens a date picker seeded with current and checks the choice against other. A start may not
     * be after the end and an end may not be before the start; equal dates pass. The dialog lambda
     * shows a snackbar and returns false on rejection. Otherwise it passes the pair to onPicked,
     * redraws both labels and returns true.
     */
    private fun pickDate(
        contentView: View,
        current: Date,
        other: Date,
        titleRes: Int,
        isStart: Boolean,
        onPicked: (Date, Date) -> Unit
    ) {
        val dialog = DateTimePickerDialog(requireActivity(), titleRes, current) { time: Date ->
            if ((isStart && time.after(other)) || (!isStart && time.before(other))) {
                showSnackbarRes(
                    if (isStart) R.string.error_start_time_after_end_time else R.string.error_end_time_before_start_time,
                    1
                )
                return@DateTimePickerDialog false
            }
            onPicked(time, other)
            // isStart decides the argument order, so the start label gets the start date whichever
            // bound was picked.
            refreshDateTexts(contentView, if (isStart) time else other, if (isStart) other else time)
            true
        }
        dialog.show()
    }

    /**
     * Both labels are formatted with dateFormatDash.
     */
    private fun refreshDateTexts(contentView: View, startD: Date, endD: Date) {
        contentView.findViewById<DittoTextView>(one.big.R.id.startTimeTv).text = dateFormatDash.format(startD)
        contentView.findViewById<DittoTextView>(one.big.R.id.endTimeTv).text = dateFormatDash.format(endD)
    }

    /**
     * Calendar.add on DAY_OF_MONTH rolls across month and year boundaries, so minusDays(6) from
     * the 3rd of a month lands in the previous month. The time of day is kept.
     */
    private fun Date.minusDays(day: Int): Date {
        val calInstance = Calendar.getInstance()
        calInstance.time = this
        calInstance.add(Calendar.DAY_OF_MONTH, -day)
        return calInstance.time
    }

    /**
     * Side popup: preselects the stored side. Each choice commits at once and reloads, with no
     * separate confirm.
     */
    private fun showDirectionFilter() {
        val popupWindow = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val contentView = inflateView(parentAct, R.layout.view_order_direction_filter)

        // Any value other than "BID" or "ASK", including empty, shows "all" as selected.
        when (directionFilter) {
            "BID" -> {
                contentView.findViewById<DittoTextView>(one.big.R.id.allDirectionTv).isSelected = false
                contentView.findViewById<DittoTextView>(one.big.R.id.buyDirectionTv).isSelected = true
                contentView.findViewById<DittoTextView>(one.big.R.id.sellDirectionTv).isSelected = false
            }
            "ASK" -> {
                contentView.findViewById<DittoTextView>(one.big.R.id.allDirectionTv).isSelected = false
                contentView.findViewById<DittoTextView>(one.big.R.id.buyDirectionTv).isSelected = false
                contentView.findViewById<DittoTextView>(one.big.R.id.sellDirectionTv).isSelected = true
            }
            else -> {
                contentView.findViewById<DittoTextView>(one.big.R.id.allDirectionTv).isSelected = true
                contentView.findViewById<DittoTextView>(one.big.R.id.buyDirectionTv).isSelected = false
                contentView.findViewById<DittoTextView>(one.big.R.id.sellDirectionTv).isSelected = false
            }
        }

        contentView.findViewById<DittoTextView>(one.big.R.id.allDirectionTv).setOnClickListener {
            directionFilter = ""
            loadFirstPage()
            popupWindow.dismiss()
        }
        contentView.findViewById<DittoTextView>(one.big.R.id.buyDirectionTv).setOnClickListener {
            directionFilter = "BID"
            loadFirstPage()
            popupWindow.dismiss()
        }
        contentView.findViewById<DittoTextView>(one.big.R.id.sellDirectionTv).setOnClickListener {
            directionFilter = "ASK"
            loadFirstPage()
            popupWindow.dismiss()
        }
        contentView.findViewById<View>(one.big.R.id.shadowView).setOnClickListener { popupWindow.dismiss() }
        popupWindow.contentView = contentView
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.showAsDropDown(filterLayout, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Binds one TradeRecord row. It is nested rather than inner, so it reaches no fragment state;
     * mContext comes from the base adapter.
     */
    private class TradeRecordAdapter : com.jaltano.adapter.BaseAdapter<TradeRecord, BaseViewHolder>(R.layout.row_spot_order_history) {
        /**
         * The time pattern comes from a string resource and is fixed when the adapter is built.
         */
        private val timeFormat = SimpleDateFormat(getStringRes(R.string.str_recharge_history_time_format), Locale.getDefault())

        override fun convert(helper: BaseViewHolder, item: TradeRecord) {
            helper.apply {
                val statusTv = getView<DittoTextView>(R.id.status)
                val selfTradingTv = getView<TextView>(R.id.selfTradingTv)
                // viewerSide "BID" shows the buy label, and "SELF_TRADING" replaces the label with
                // the self-trading text. Any other value shows sell. isColorReversed inverts the
                // label's selected state, in opposite directions for buy and sell.
                when (item.viewerSide) {
                    "BID" -> {
                        statusTv.isSelected = !isColorReversed()
                        statusTv.setText(R.string.str_buy)
                        statusTv.show()
                        selfTradingTv.hide()
                    }
                    "SELF_TRADING" -> {
                        statusTv.hide()
                        selfTradingTv.show()
                    }
                    else -> {
                        statusTv.isSelected = isColorReversed()
                        statusTv.setText(R.string.str_sell)
                        statusTv.show()
                        selfTradingTv.hide()
                    }
                }

                setText(R.id.type_tv, item.assetPairName)
                setText(R.id.time_tv, timeFormat.format(item.insertedAt))
                setText(R.id.amountTv, formatAmountWithUnit(mContext, item.amount, item.baseAssetSymbol))
                val price = formatAmountWithUnit(mContext, item.price, item.quoteAssetSymbol)
                setText(R.id.filledPriceTv, price)

                if (item.viewerSide != "SELF_TRADING") {
                    // A non-self trade shows one fee: the taker fee when the viewer was the taker,
                    // otherwise the maker fee. Its unit depends on makerFee's sign and the
                    // viewer's side. A buyer with makerFee 0.001 sees the base symbol and with
                    // -0.001 the quote symbol; a seller sees the reverse.
                    val feeValue = if (item.viewerSide == item.takerSide) item.takerFee else item.makerFee
                    val feeUnit = if (item.viewerSide == "BID") {
                        if (item.makerFee >= BigDecimal.ZERO) item.baseAssetSymbol else item.quoteAssetSymbol
                    } else {
                        if (item.makerFee >= BigDecimal.ZERO) item.quoteAssetSymbol else item.baseAssetSymbol
                    }
                    val fee = formatAmountWithUnit(mContext, feeValue.toPlainString(), feeUnit)
                    setText(R.id.feeTv, fee)
                    // Hides the second fee line, which only self-trades use.
                    setGone(R.id.fee2Tv, false)
                } else {
                    // Self-trades show both fees. The taker fee is in base when the taker bought,
                    // otherwise in quote. The maker fee uses the opposite unit, flipped again when
                    // makerFee is negative.
                    val feeUnit = if (item.takerSide == "BID") {
                        item.baseAssetSymbol
                    } else {
                        item.quoteAssetSymbol
                    }
                    setText(R.id.feeTv, formatAmountWithUnit(mContext, item.takerFee.toPlainString(), feeUnit))
                    val makerFeeUnit = if (item.takerSide == "BID") {
                        if (item.makerFee >= BigDecimal.ZERO) item.quoteAssetSymbol else item.baseAssetSymbol
                    } else {
                        if (item.makerFee >= BigDecimal.ZERO) item.baseAssetSymbol else item.quoteAssetSymbol
                    }
                    setText(R.id.fee2Tv, formatAmountWithUnit(mContext, item.makerFee.toPlainString(), makerFeeUnit))
                    setGone(R.id.fee2Tv, true)
                }

                // Total value is price × amount in the quote symbol, computed in BigDecimal so
                // nothing is rounded; price "0.5" and amount "4" give "2.0". Both strings must
                // parse as numbers, or the BigDecimal constructor throws.
                val bargain = formatAmountWithUnit(mContext, (BigDecimal(item.price) * BigDecimal(item.amount)).toPlainString(), item.quoteAssetSymbol)
                setText(R.id.bargain_average_number, bargain)
            }
        }

        /**
         * Renders the value, then the unit, as two font spans coloured from the theme's two text
         * attributes and joined by a non-breaking space so they stay on one line. A null value
         * prints as the text "null".
         */
        private fun formatAmountWithUnit(context: Context, s1: String?, s2: String): Spanned {
            // Values are escaped so that server text cannot inject markup
            return Html.fromHtml("<font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black)}>${TextUtils.htmlEncode(s1.toString())}</font><font color=${AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray)}>&nbsp;${TextUtils.htmlEncode(s2)}</font>")
        }

    }

    /**
     * Inner so that getView can inflate cells with the fragment's parentAct. It holds the quote
     * names shown in the grid.
     */
    private inner class MarketNameAdapter : BaseAdapter() {
        val items = mutableListOf<String>()

        override fun getItem(position: Int): Any = getItemText(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = items.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled cell when the GridView offers one. The cast requires the row
            // layout's root to be a TextView.
            val itemView = (convertView ?: inflateView(parentAct, R.layout.row_order_name_unit_filter)) as TextView
            itemView.text = items[position]
            return itemView
        }

        fun getItemText(position: Int): String = items[position]

        /**
         * Replaces the whole list and tells the grid to redraw.
         */
        fun setItems(list: List<String>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }
    }

    companion object {

    }

}
