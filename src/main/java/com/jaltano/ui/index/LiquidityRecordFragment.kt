/*
 * Shows one of four liquidity history lists, chosen by the "page" argument: the user's current
 * positions (0), add and remove records (1), base reward summaries (2), and platform rewards
 * grouped by creation time (3). Each list is filled by a loader that wraps a JaltanoApi call in a
 * Single, shows or hides loading state around it, and hands the result to that page's adapter.
 * Pages 1 to 3 page through results with a cursor held in lastCursor: an empty cursor means a
 * fresh first page, and a returned pageToken means more items can be loaded. The liquidityId,
 * startTime and endTime read from the host LiquidityRecordActivity are recorded after each paged
 * load, so a later onHiddenChanged(false) call reloads only when those filters have changed or a
 * LiquidityAddRemoveEvent has set needsReload.
 */
package com.jaltano.ui.index

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoLinearLayout
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.LiquidityAddRemoveEvent
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LiquidityItem
import com.jaltano.model.PageResult
import com.jaltano.model.PlatYield
import com.jaltano.model.RewardRecord
import com.jaltano.model.YieldProduct
import com.jaltano.model.YieldSummary
import com.jaltano.ui.DashTextView
import com.jaltano.ui.SimpleLineView
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.addDecimal
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.dpToPx
import com.jaltano.util.divideDecimal
import com.jaltano.util.formatDate
import com.jaltano.util.formatPercentage
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.formatWithDigits
import com.jaltano.util.getDateFormatDash
import com.jaltano.util.getDateTimeFormat
import com.jaltano.util.getStringRes
import com.jaltano.util.getSymbolScale
import com.jaltano.util.hide
import com.jaltano.util.inflateFromView
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.parseFloatOr
import com.jaltano.util.resolveThemeAttr
import com.jaltano.util.setCoinValueText
import com.jaltano.util.show
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.DrawableTextView
import com.jaltano.view.EmptyView
import com.jaltano.view.OrderLoadMoreView
import io.reactivex.Single
import java.util.Date
import one.big.R
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

/**
 * Each instance is bound to a single page index for its lifetime, so only that page's adapter and
 * loader are ever used.
 */
class LiquidityRecordFragment : AbsFragment() {
    /**
     * Set by hideLoading after the first request ends, whether it succeeded or failed;
     * onHiddenChanged skips reloading until this is true.
     */
    private var dataLoaded: Boolean = false
    /**
     * Raised by LiquidityAddRemoveEvent and cleared by every successful load; it is the only
     * trigger that makes page 0 reload when shown again.
     */
    private var needsReload: Boolean = false
    /**
     * True only while a swipe-to-refresh load is running, so showLoading relies on the swipe
     * spinner instead of opening the dialog.
     */
    private var refreshing: Boolean = false
    /**
     * List index read from the arguments in onViewCreated: 0 for positions, 1 for add/remove
     * records, 2 for base rewards, and 3 (or any other value) for platform rewards.
     */
    private var page = 0
    /**
     * Host activity, assigned in onViewCreated; it supplies liquidityId, startTime, endTime and
     * selectedIndex, so no loader may run before that assignment.
     */
    private lateinit var act: LiquidityRecordActivity
    /**
     * The dialog cannot be dismissed by a touch outside it, so it stays up until hideLoading or a
     * doFinally dismisses it.
     */
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(activity as Context).apply{setCanceledOnTouchOutside(false)} }
    /**
     * One footer instance is shared by the three paged adapters; only the adapter for this
     * fragment's page is ever created, so it is never attached twice.
     */
    private val loadMoreFooter: OrderLoadMoreView by lazy { OrderLoadMoreView() }
    private val emptyView: EmptyView by lazy { EmptyView(activity as Context) }
    /**
     * The positions list has no load-more listener because loadMyLiquidity fetches the whole list
     * in a single call.
     */
    private val myLiqAdapter: MyLiqAdapter by lazy { MyLiqAdapter().apply { emptyView = this@LiquidityRecordFragment.emptyView } }

    /**
     * Lazy creation matters here: the adapter is first touched in onViewCreated, after the view
     * exists, so the findViewById lookup passed to the load-more listener finds the RecyclerView.
     */
    private val addRemoveAdapter: AddRemoveAdapter by lazy {
        AddRemoveAdapter().apply {
            emptyView = this@LiquidityRecordFragment.emptyView
            setLoadMoreView(loadMoreFooter)
            // Load-more passes true so loadData keeps the cursor from the previous response and
            // fetches the next page.
            setOnLoadMoreListener ({
                loadData(true)
            }, this@LiquidityRecordFragment.view?.findViewById<RecyclerView>(R.id.recyclerView))
        }
    }

    /**
     * Same wiring as addRemoveAdapter, but for the base reward summaries on page 2.
     */
    private val baseRewardAdapter: BaseRewardAdapter by lazy {
        BaseRewardAdapter().apply {
            emptyView = this@LiquidityRecordFragment.emptyView
            setLoadMoreView(loadMoreFooter)
            setOnLoadMoreListener ({
                loadData(true)
            }, this@LiquidityRecordFragment.view?.findViewById<RecyclerView>(R.id.recyclerView))
        }
    }

    /**
     * Same wiring as addRemoveAdapter for page 3, except that each item is a group of PlatYield
     * entries rather than a single record.
     */
    private val platRewardAdapter: PlatRewardAdapter by lazy {
        PlatRewardAdapter().apply {
            emptyView = this@LiquidityRecordFragment.emptyView
            setLoadMoreView(loadMoreFooter)
            setOnLoadMoreListener ({
                loadData(true)
            }, this@LiquidityRecordFragment.view?.findViewById<RecyclerView>(R.id.recyclerView))
        }
    }

    /**
     * Cursor for the next request. Empty or null means the next response replaces the list; any
     * other value means the response is appended. It is set from each response's pageToken.
     */
    private var lastCursor: String? = ""
    /**
     * Holds act.liquidityId from the last successful paged load and is compared against it in
     * onHiddenChanged.
     */
    private var lastFirstCurrency: String = ""
    /**
     * Holds act.startTime from the last successful paged load.
     */
    private var lastSecondCurrency: String = ""
    /**
     * Holds act.endTime from the last successful paged load.
     */
    private var lastUserId: String = ""

    override fun getLayoutId() = R.layout.fragment_liq_history

    /**
     * The adapter must be attached before the first loadData call, because the loaders write
     * straight into it.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // A missing argument falls back to page 0, the positions list.
        page = arguments?.getInt("page") ?: 0
        act = activity as LiquidityRecordActivity
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(createDividerDecoration(context))
            setHasFixedSize(true)
            // Item animations are turned off, so setNewData and addData redraw rows without
            // animating them.
            itemAnimator = null
            // Any index above 2 gets the platform reward adapter. loadData, however, only has a
            // branch for exactly 3.
            adapter = when (page) {
                0 -> myLiqAdapter
                1 -> addRemoveAdapter
                2 -> baseRewardAdapter
                else -> platRewardAdapter
            }
        }
        // A pull-to-refresh restarts from the first page, and it sets refreshing so that
        // showLoading does not also open the dialog.
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            lastCursor = ""
            refreshing = true
            loadData()
        }
        // Initial load, and the one that sets dataLoaded once it ends.
        loadData()
    }

    /**
     * loadMore false clears the cursor so the response replaces the list; true keeps it so the
     * response is appended. Dispatch is by page, and an index outside 0..3 loads nothing.
     */
    fun loadData(loadMore: Boolean = false) {
        if (!loadMore) {
            lastCursor = ""
        }
        when (page) {
            0 -> loadMyLiquidity()
            1 -> loadAddRemove()
            2 -> loadBaseRewards()
            3 -> loadPlatRewards()
        }
    }

    /**
     * Fetches all positions in one blocking call inside Single.create. There is no cursor, so the
     * result always replaces the list.
     */
    private fun loadMyLiquidity() {
        addDisposable(
            Single.create<List<LiquidityItem>> { emitter ->
                val result = JaltanoApi.getInstance().myLiquidities
                // The isDisposed guard drops a result that arrives after the subscription was
                // disposed through addDisposable.
                if (!emitter.isDisposed) {
                    emitter.onSuccess(result)
                }
            }.toObservableOnMain()
                .doOnSubscribe { showLoading() }
                .doFinally { hideLoading() }
                .subscribe({
                    // Clearing the flag here means a later onHiddenChanged(false) call does not
                    // fetch the same data again.
                    needsReload = false
                    myLiqAdapter.setNewData(it)
                }, {
                    showError(it)
                })
        )
    }

    /**
     * Requests 10 add/remove records for the activity's liquidityId and time range, starting after
     * lastCursor. The callback API is bridged into a Single so it shares the same loading and
     * error handling as the other loaders.
     */
    private fun loadAddRemove() {
        addDisposable(
            Single.create<PageResult<List<RewardRecord>>> { emitter ->
                JaltanoApi.getInstance().getLiquidityDetailsWithType(
                    act.liquidityId,
                    10,
                    lastCursor,
                    act.startTime,
                    act.endTime,
                    object : ResultCallback<PageResult<List<RewardRecord>>> {
                        // Each callback checks isDisposed so that a late response does not reach a
                        // subscriber that has already been disposed.
                        override fun onSuccess(data: PageResult<List<RewardRecord>>) {
                            if (!emitter.isDisposed) {
                                emitter.onSuccess(data)
                            }
                        }

                        override fun onFailure(e: JaltanoException) {
                            if (!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                        }
                    })
            }.toObservableOnMain()
                .doOnSubscribe { showLoading() }
                .doFinally { hideLoading() }
                .subscribe({
                    // The cursor still holds the value used for this request, so an empty one
                    // marks a first page and replaces the list. It is overwritten a few lines
                    // below.
                    if (lastCursor.isNullOrEmpty()) {
                        addRemoveAdapter.setNewData(it.data)
                    } else {
                        addRemoveAdapter.addData(it.data)
                    }
                    // Records the filter that produced this data so onHiddenChanged can tell
                    // whether the activity's filter has since changed.
                    lastFirstCurrency = act.liquidityId
                    needsReload = false
                    lastSecondCurrency = act.startTime
                    lastUserId = act.endTime
                    // Example: a response with pageToken "p2" keeps load-more enabled, and the
                    // next loadData(true) sends "p2". A null or empty token ends paging.
                    lastCursor = it.pageToken
                    // loadMoreEnd(true) stops further load-more calls once the server returns no
                    // next token; otherwise the footer is reset for the next page.
                    if (lastCursor.isNullOrEmpty()) {
                        addRemoveAdapter.loadMoreEnd(true)
                    } else {
                        addRemoveAdapter.loadMoreComplete()
                    }
                }, {
                    showError(it)
                })
        )
    }

    /**
     * Same flow as loadAddRemove with the same page size of 10, but it reads daily reward
     * summaries into baseRewardAdapter.
     */
    private fun loadBaseRewards() {
        addDisposable(
            Single.create<PageResult<List<YieldSummary>>> { emitter ->
                JaltanoApi.getInstance().getLiquidityRewards(
                    act.liquidityId,
                    10,
                    lastCursor,
                    act.startTime,
                    act.endTime,
                    object : ResultCallback<PageResult<List<YieldSummary>>> {
                        override fun onSuccess(data: PageResult<List<YieldSummary>>) {
                            if (!emitter.isDisposed) {
                                emitter.onSuccess(data)
                            }
                        }

                        override fun onFailure(e: JaltanoException) {
                            if (!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                        }
                    })
            }.toObservableOnMain()
                .doOnSubscribe { showLoading() }
                .doFinally { hideLoading() }
                .subscribe({
                    // Replaces the list or appends to it, depending on whether this request
                    // started from an empty cursor.
                    if (lastCursor.isNullOrEmpty()) {
                        baseRewardAdapter.setNewData(it.data)
                    } else {
                        baseRewardAdapter.addData(it.data)
                    }
                    // Stores the filter values for the change check in onHiddenChanged, exactly as
                    // loadAddRemove does.
                    lastFirstCurrency = act.liquidityId
                    needsReload = false
                    lastSecondCurrency = act.startTime
                    lastUserId = act.endTime
                    lastCursor = it.pageToken
                    if (lastCursor.isNullOrEmpty()) {
                        baseRewardAdapter.loadMoreEnd(true)
                    } else {
                        baseRewardAdapter.loadMoreComplete()
                    }
                }, {
                    showError(it)
                })
        )
    }

    /**
     * Same flow as the other paged loaders, but it requests 20 platform reward entries per page
     * and groups them before they reach the adapter.
     */
    private fun loadPlatRewards() {
        addDisposable(
            Single.create<PageResult<List<PlatYield>>> { emitter ->
                JaltanoApi.getInstance().getLiquidityPlatRewards(
                    act.liquidityId,
                    20,
                    lastCursor,
                    act.startTime,
                    act.endTime,
                    object : ResultCallback<PageResult<List<PlatYield>>> {
                        override fun onSuccess(data: PageResult<List<PlatYield>>) {
                            if (!emitter.isDisposed) {
                                emitter.onSuccess(data)
                            }
                        }

                        override fun onFailure(e: JaltanoException) {
                            if (!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                        }
                    })
            }.toObservableOnMain()
                .doOnSubscribe { showLoading() }
                .doFinally { hideLoading() }
                .subscribe({
                    // One list item per creation time
                    val groupResult: MutableMap<Date, MutableList<PlatYield>> = LinkedHashMap()
                    // getOrPut starts a new group on the first entry with a given createdAt. For
                    // example, entries at times T1, T1, T2 become [[a, b], [c]]. A null createdAt
                    // fails the !! check.
                    it.data.forEach { item ->
                        val group = groupResult.getOrPut(item.createdAt!!) { mutableListOf() }
                        group.add(item)
                    }
                    // LinkedHashMap keeps groups in the order their first entries appeared in the
                    // response, and each group holds at least one entry.
                    val result = groupResult.values.toList()
                    // Whole groups are appended, so one adapter row always stands for one creation
                    // time within this response.
                    if (lastCursor.isNullOrEmpty()) {
                        platRewardAdapter.setNewData(result)
                    } else {
                        platRewardAdapter.addData(result)
                    }
                    lastFirstCurrency = act.liquidityId
                    needsReload = false
                    lastSecondCurrency = act.startTime
                    lastUserId = act.endTime
                    // The cursor comes from the raw response, so the next page continues after the
                    // last ungrouped entry.
                    lastCursor = it.pageToken
                    if (lastCursor.isNullOrEmpty()) {
                        platRewardAdapter.loadMoreEnd(true)
                    } else {
                        platRewardAdapter.loadMoreComplete()
                    }
                }, {
                    showError(it)
                })
        )
    }

    /**
     * The dialog opens only for a first-page load that did not come from pull-to-refresh.
     * Load-more relies on the adapter footer instead.
     */
    private fun showLoading() {
        if (!refreshing) {
            if (lastCursor.isNullOrEmpty()) {
                loadingDialog.show()
            }
        }
    }

    /**
     * Runs from doFinally after success or failure, so dataLoaded becomes true even when a request
     * fails.
     */
    private fun hideLoading() {
        dataLoaded = true
        refreshing = false
        loadingDialog.dismiss()
        // Stops the swipe spinner only if it is showing, which covers both refresh-started and
        // ordinary loads.
        if (requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).isRefreshing()) {
            requireView().findViewById<SuperSwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(false)
        }
    }

    /**
     * Tries TokenExpiryHandler first; a toast appears only when that handler returns false for the
     * error.
     */
    private fun showError(e: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, act, null)
        }
    }

    /**
     * Only the page the activity marks as selected runs the reload check on resume.
     */
    override fun onResume() {
        super.onResume()
        // Passes false into onHiddenChanged, the same value that triggers the reload check there.
        if (act.selectedIndex == page) {
            onHiddenChanged(false)
        }
    }

    /**
     * The check runs only when the argument is false. Before the first load finishes, nothing is
     * reloaded.
     */
    override fun onHiddenChanged(visible: Boolean) {
        super.onHiddenChanged(visible)
        if (!visible) {
            // Page 0 does not depend on the time range, so it reloads only when needsReload is
            // set. The other pages also reload when the filter changes.
            if (dataLoaded && (page != 0 || needsReload)) {
                // Example: if act.startTime changes from the value saved at the last load, the
                // list reloads from the first page. Identical values with needsReload false leave
                // the list as it is.
                if (lastSecondCurrency != act.startTime
                    || lastUserId != act.endTime
                    || lastFirstCurrency != act.liquidityId
                    || needsReload
                ) {
                    loadData()
                }
            }
        }
    }


    /**
     * Marks the data as stale without loading it; the reload happens on the next
     * onHiddenChanged(false) call.
     */
    @Subscribe
    fun onLiquidityAddRemoveEvent (event: LiquidityAddRemoveEvent) {
        needsReload = true
    }


    /**
     * Inner class because it needs the fragment's getString, activity, act, loadRewards,
     * loadLiquidity and showDialog. Each row shows a position's share, amounts, rewards, APR and
     * action buttons.
     */
    inner class MyLiqAdapter : BaseAdapter<LiquidityItem, BaseViewHolder>(R.layout.item_liq_mine) {
        override fun convert(holder: BaseViewHolder, item: LiquidityItem) {
            with(holder.getView<ImageView>(R.id.item_liq_base_logo)) {
                loadCoinIcon(item.baseAsset.logo)
            }
            with(holder.getView<ImageView>(R.id.item_liq_quote_logo)) {
                loadCoinIcon(item.quoteAsset.logo)
            }
            // marketName must hold at least two parts separated by "-". For example, "AAA-BBB"
            // gives base "AAA" and quote "BBB", shown as "AAA/BBB".
            val unitList = item.marketName.split("-")
            holder.setText(R.id.item_liq_name, "${unitList[0]}/${unitList[1]}")
            // The share is this position's share divided by totalShare. For example, 25 out of
            // 1000 gives 0.025, formatted with 6 digits.
            holder.setText(
                R.id.item_liq_share,
                item.share.divideDecimal(item.totalShare).formatPercentage(6)
            )
            holder.setText(R.id.item_liq_total_tv, getString(R.string.str_liquidity_total_provided) + "")
            holder.setText(R.id.item_liq_total, item.totalProvided.formatWithDigits())

            with(holder.getView<TextView>(R.id.item_liq_detail_base)) {
                setCoinValueText(item.baseAmount.formatStrippedDigits(item.baseScale), unitList[0])
            }
            with(holder.getView<TextView>(R.id.item_liq_detail_quote)) {
                setCoinValueText(item.quoteAmount.formatStrippedDigits(item.quoteScale), unitList[1])
            }
            with(holder.getView<TextView>(R.id.item_liq_base_reward_b)) {
                setCoinValueText(item.baseReward.formatStrippedDigits(item.baseScale), unitList[0])
            }
            with(holder.getView<TextView>(R.id.item_liq_base_reward_q)) {
                setCoinValueText(item.quoteReward.formatStrippedDigits(item.quoteScale), unitList[1])
            }
            // A dashed, clickable APR appears only when extra reward APRs exist. Otherwise the row
            // shows totalApr alone and any old click listener is cleared.
            with(holder.getView<DashTextView>(R.id.item_liq_apr)) {
                val aprRewards = item.aprRewards
                // The listener is set to null so a recycled row does not keep the dialog from a
                // previous item.
                if (aprRewards.isNullOrEmpty()) {
                    setDashEnabled(false)
                    text = item.totalApr.formatPercentage()
                    setOnClickListener(null)
                } else {
                    setDashEnabled(true)
                    // Total APR is the base APR plus every additional 7-day APR
                    var aprValue = item.totalApr
                    // Example: totalApr 0.10 with extra yield7d values 0.02 and 0.03 adds up to
                    // 0.15, which is both shown and used in the dialog.
                    aprRewards.forEach { plat ->
                        aprValue = aprValue.addDecimal(plat.yield7d)
                    }
                    text = aprValue.formatPercentage()
                    // The breakdown dialog is built fresh on each click, with the total, the base
                    // APR, and one line for each extra reward symbol.
                    setOnClickListener { clicked ->
                        val layout = clicked.inflateFromView(R.layout.view_liquidity_7day_apr) as LinearLayout
                        layout.findViewById<TextView>(R.id.totalAprTv).text = aprValue.formatPercentage()
                        layout.findViewById<TextView>(R.id.baseAprTv).text =
                            item.totalApr.formatPercentage()
                        aprRewards.forEach {
                            val view = layout.inflateFromView(R.layout.view_apr_line)
                            view.findViewById<TextView>(R.id.lineLeftTv).text =
                                getString(R.string.liquidity_additional_apr, it.symbol)
                            view.findViewById<TextView>(R.id.lineRightTv).text =
                                it.yield7d.formatPercentage()
                            layout.addView(view)
                        }
                        showDialog(layout)
                    }
                }
            }
            // Copies the APR text just set above, so this line must stay after the APR block.
            holder.getView<TextView>(R.id.item_liq_change).text =
                holder.getView<DashTextView>(R.id.item_liq_apr).text
            // Claiming calls loadRewards, which reloads the list and shows the claimed amounts.
            holder.getView<TextView>(R.id.item_liq_claim).setOnClickListener {
                loadRewards(item.uuid)
            }
            // Holds the platform yield rows. It is hidden when there are none, but old rows are
            // still cleared below.
            with(holder.getView<LinearLayout>(R.id.item_liq_plat_layout)) {
                if (item.platYields.isNullOrEmpty()) {
                    hide()
                } else {
                    show()
                }
                // Keep the first child, drop the rows added on a previous bind
                if (childCount > 1) {
                    removeViews(1, childCount - 1)
                }
                // One LayoutParams instance with a 6 dp top margin is shared by every row added in
                // this bind.
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 6.dpToPx()
                }
                item.platYields?.forEach {
                    val textView = TextView(activity as Context)
                    textView.textSize = 12f
                    // The number of digits comes from the symbol's own scale, not from the
                    // position's base or quote scale.
                    textView.setCoinValueText(it.amount.formatStrippedDigits(it.symbol.getSymbolScale()), it.symbol)
                    textView.setTextColor(textView.context.resolveThemeAttr(R.attr.b1_text_white_or_black))
                    addView(textView, layoutParams)
                }
            }
            // Fetches the liquidity product first and opens LiquidityAddActivity only if that call
            // succeeds.
            holder.getView<DrawableTextView>(R.id.item_liq_add).setOnClickListener {
                loadLiquidity(item.uuid)
            }
            // Opens the remove screen directly, with no request before it.
            holder.getView<DrawableTextView>(R.id.item_liq_remove).setOnClickListener {
                act.startActivity<LiquidityRemoveActivity>()
            }
        }
    }

    /**
     * Renders one add or remove record, with share changes, changes in asset amounts, optional
     * rewards and a timestamp.
     */
    class AddRemoveAdapter : BaseAdapter<RewardRecord, BaseViewHolder>(R.layout.item_liq_trade) {
        override fun convert(holder: BaseViewHolder, item: RewardRecord) {
            with(holder.getView<ImageView>(R.id.item_liq_base_logo)) {
                loadCoinIcon(item.baseAsset?.logo ?: "")
            }
            with(holder.getView<ImageView>(R.id.item_liq_quote_logo)) {
                loadCoinIcon(item.quoteAsset?.logo ?: "")
            }
            val unitList = item.marketName.split("-")
            // Any type other than exactly "ADD" is shown as a removal.
            val isAdd = item.type == "ADD"
            holder.setText(R.id.item_liq_name, "${unitList[0]}/${unitList[1]}")
            holder.setText(
                    R.id.item_liq_type,
                    getStringRes(if (isAdd) R.string.str_liquidity_add else R.string.str_liquidity_remove)
            )
            holder.setText(R.id.item_liq_share, item.share.formatWithDigits(4, false))
            // The change is formatted to 4 digits first, and the sign prefix is chosen from that
            // formatted text.
            with(item.deltaShare.formatWithDigits(4, false)) {
                holder.setText(
                        R.id.item_liq_share_change,
                        when {
                            isAdd -> "+"
                            // "+" is added for adds. For a removal, "-" is added only when the
                            // formatted value parses to 0, so "0.0000" shows as "-0.0000", while
                            // "1.2345" gets no prefix.
                            this.parseFloatOr() == 0f -> "-"
                            else -> ""
                        } + this
                )
            }
            // Amounts fall back to 8 digits when the asset or its scale is missing.
            val baseScale = item.baseAsset?.scale ?: 8
            val quoteScale = item.quoteAsset?.scale ?: 8
            with(holder.getView<TextView>(R.id.item_liq_detail_base)) {
                setCoinValueText(item.deltaBaseAmount.formatStrippedDigits(baseScale), unitList[0])
            }
            with(holder.getView<TextView>(R.id.item_liq_detail_quote)) {
                setCoinValueText(item.deltaQuoteAmount.formatStrippedDigits(quoteScale), unitList[1])
            }
            with(holder.getView<LinearLayout>(R.id.item_liq_reward_layout)) {
                // The reward block is hidden only when the sum of the two rewards equals the
                // string "0".
                if (item.baseReward.addDecimal(item.quoteReward) == "0") {
                    hide()
                } else {
                    show()
                    with(holder.getView<TextView>(R.id.item_liq_base_reward)) {
                        setCoinValueText(item.baseReward.formatStrippedDigits(baseScale), unitList[0])
                    }
                    with(holder.getView<TextView>(R.id.item_liq_quote_reward)) {
                        setCoinValueText(item.quoteReward.formatStrippedDigits(quoteScale), unitList[1])
                    }
                }
            }
            // Timestamps use date-and-time formatting, while base reward rows use a date-only
            // format.
            holder.setText(R.id.item_liq_time, getDateTimeFormat().formatDate(item.createdAt))
        }
    }

    /**
     * Renders one daily reward summary: daily and annual yield, the user's share, total liquidity,
     * total rewards and the user's rewards.
     */
    class BaseRewardAdapter : BaseAdapter<YieldSummary, BaseViewHolder>(R.layout.item_liq_reward) {
        override fun convert(holder: BaseViewHolder, item: YieldSummary) {
            with(holder.getView<ImageView>(R.id.item_liq_base_logo)) {
                loadCoinIcon(item.baseAsset?.logo ?: "")
            }
            with(holder.getView<ImageView>(R.id.item_liq_quote_logo)) {
                loadCoinIcon(item.quoteAsset?.logo ?: "")
            }
            val unitList = item.marketName.split("-")
            holder.setText(R.id.item_liq_name, "${unitList[0]}/${unitList[1]}")
            // Daily yield uses 4 digits, while the annual figure below uses formatPercentage's
            // default.
            holder.setText(R.id.item_liq_day_apr, item.yield.formatPercentage(4))
            // Same share ratio as the positions list, share divided by totalShare, shown with 6
            // digits.
            holder.setText(
                    R.id.item_liq_share,
                    item.share.divideDecimal(item.totalShare).formatPercentage(6)
            )
            holder.setText(
                    R.id.item_liq_apr,
                    item.annualYield.formatPercentage()
            )
            holder.setText(R.id.item_liq_total_tv, getStringRes(R.string.str_liquidity_total_provided) + "")
            holder.setText(R.id.item_liq_total, item.totalLock.formatWithDigits())
            // Same 8-digit fallback as AddRemoveAdapter when asset scale data is missing.
            val baseScale = item.baseAsset?.scale ?: 8
            val quoteScale = item.quoteAsset?.scale ?: 8
            with(holder.getView<TextView>(R.id.item_liq_total_base)) {
                setCoinValueText(item.totalBaseReward.formatStrippedDigits(baseScale), unitList[0])
            }
            with(holder.getView<TextView>(R.id.item_liq_total_quote)) {
                setCoinValueText(item.totalQuoteReward.formatStrippedDigits(quoteScale), unitList[1])
            }

            with(holder.getView<TextView>(R.id.item_liq_my_base)) {
                setCoinValueText(item.baseReward.formatStrippedDigits(baseScale), unitList[0])
            }
            with(holder.getView<TextView>(R.id.item_liq_my_quote)) {
                setCoinValueText(item.quoteReward.formatStrippedDigits(quoteScale), unitList[1])
            }

            holder.setText(R.id.item_liq_time, getDateFormatDash().formatDate(item.date))
        }
    }

    /**
     * Each item is one time group made by loadPlatRewards, rendered as one line per token.
     */
    class PlatRewardAdapter : BaseAdapter<List<PlatYield>, BaseViewHolder>(R.layout.item_liq_plat_reward) {
        override fun convert(holder: BaseViewHolder, item: List<PlatYield>) {
            with(holder.getView<DittoLinearLayout>(R.id.item_liq_plat_layout)) {
                // Clears lines from a previously bound group, because recycled rows would
                // otherwise add their lines on top.
                removeAllViews()
                item.forEach {
                    val lineView = SimpleLineView(context)
                    lineView.getIcon().loadCoinIcon(it.logo)
                    lineView.getLeftTv().text = it.symbol
                    lineView.getRightTv().text = it.amount.formatStrippedDigits(it.symbol.getSymbolScale())
                    addView(lineView)
                }
            }
            // item[0] is always present because each group is created only when an entry is added
            // to it, and every entry in a group shares one createdAt.
            holder.setText(R.id.item_liq_time, getDateTimeFormat().formatDate(item[0].createdAt))
        }
    }

    /**
     * Fetches the product for a position before opening the add screen. The fetched result is not
     * passed on, and a failure goes to showError.
     */
    private fun loadLiquidity(uuid: String) {
        addDisposable(
                Single.create<YieldProduct> { emitter ->
                    val order = JaltanoApi.getInstance().getLiquidity(uuid)
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(order)
                    }
                }.toObservableOnMain()
                        .doOnSubscribe { loadingDialog.show() }
                        .doFinally { loadingDialog.dismiss() }
                        .subscribe({
                            // Runs only after the request succeeds, so the add screen never opens
                            // after an error.
                            act.startActivity<LiquidityAddActivity>()
                        }, {
                            showError(it)
                        })
        )
    }

    /**
     * Claims a position's platform rewards and then shows what was received. It uses the
     * full-screen loading dialog without the refreshing check.
     */
    private fun loadRewards(uuid: String) {
        addDisposable(
                Single.create<List<PlatYield>> { emitter ->
                    val list = JaltanoApi.getInstance().getLiquidityPlatRewards(uuid)
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(list)
                    }
                }.toObservableOnMain()
                        .doOnSubscribe { loadingDialog.show() }
                        .doFinally { loadingDialog.dismiss() }
                        .subscribe({ rewards ->
                            loadData()
                            // Reads the fragment's view when the result arrives and uses the
                            // RecyclerView only as the parent for inflation; the !! check fails if
                            // the view is gone.
                            val parent = view?.findViewById<View>(R.id.recyclerView)!!
                            val layout = parent.inflateFromView(R.layout.view_liquidity_apr) as LinearLayout
                            layout.findViewById<TextView>(R.id.aprTitleTv).text =
                                    getString(R.string.liquidity_claim_suc)
                            // The hint line is removed so the claim-success dialog shows only the
                            // title and the reward lines.
                            layout.removeView(layout.findViewById<TextView>(R.id.aprHintTv))
                            // One line for each claimed token. Amounts are shown exactly as the
                            // API returns them, with no scale formatting.
                            rewards.forEach {
                                val view = layout.inflateFromView(R.layout.view_apr_line)
                                view.findViewById<TextView>(R.id.lineLeftTv).text = it.symbol
                                view.findViewById<TextView>(R.id.lineRightTv).text = it.amount
                                layout.addView(view)
                            }
                            showDialog(layout)
                        }, {
                            showError(it)
                        })
        )
    }

    /**
     * Shows a custom view in a CommonDialog. The confirm button's callback does nothing, so the
     * button only acknowledges the dialog.
     */
    private fun showDialog(view: View) {
        CommonDialog.Builder(act)
                .setCustomView(view)
                .setConfirmButtonRes(R.string.str_i_know) {
                    // do nothing
                }
                .build().show()
    }

    companion object {
        /**
         * The index is stored under the "page" key that onViewCreated reads back, so it is kept
         * when the fragment is recreated.
         */
        fun newInstance(page: Int) = LiquidityRecordFragment().apply {
            arguments = Bundle().apply { putInt("page", page) }
        }
    }
}
