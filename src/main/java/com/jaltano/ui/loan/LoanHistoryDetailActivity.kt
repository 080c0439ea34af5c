/*
 * Shows a paged list of a margin account's history records, filtered by asset and by record type,
 * with pull-to-refresh and load-more at the list end. onCreate reads the account from the intent,
 * then initView wires the refresh layout, adapter, empty view and asset dialog, and schedules the
 * first load. loadFirstPage replaces the list and loadNextPage appends to it; both share the
 * loading flag, pageToken, hasMore and pageRequest, and both read the currency and transferType
 * filters. The asset dialog and the type picker change those filters, then call loadFirstPage. The
 * lifecycle overrides only bracket the superclass calls with NBS monitoring hooks.
 */
package com.jaltano.ui.loan

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.MarginAccount
import com.jaltano.model.LoanHistoryDetail
import com.jaltano.model.PageResult
import com.jaltano.ui.asset.margin.MarginAssetInformationActivoty
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.view.EmptyView

import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_loan_history_detail.*
import kotlinx.android.synthetic.main.view_picker_pop.view.*

import one.big.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class LoanHistoryDetailActivity : BaseActivity() {

    private lateinit var historyAdapter: LoanHistoryDetailAdapter
    /**
     * True while a page request is subscribed and not yet finished; loadNextPage refuses to start
     * while it is set.
     */
    private var loading = false
    /**
     * The last page request started by either loader, kept so loadFirstPage can dispose it when it
     * starts a newer one.
     */
    private var pageRequest: Disposable? = null
    private lateinit var modeDialog: SingleChoiceDialog<FilterMode>
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Cursor for the next page, taken from the last response; a blank value means the server has
     * nothing further.
     */
    private lateinit var pageToken: String
    private var marketUuid = ""
    /**
     * Asset uuid filter sent with every request; it starts null and is set only by applyMode.
     */
    private var currency: String? = null
    /**
     * Server-side record type sent with every request; null means no type filter, and it is set
     * only by toApiType.
     */
    private var transferType: String? = null
    private lateinit var account: MarginAccount
    /**
     * Label of the chosen type, used to preselect the picker wheel and as the confirmed value when
     * the wheel isn't moved.
     */
    private var selectedType: String? = null
    /**
     * Starts true so the first load-more is allowed; each response then recomputes it from its
     * page token.
     */
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_history_detail)
        // The activity cannot start without an MarginAccount under "margin_account"; the cast
        // fails when it is missing.
        account = intent.getSerializableExtra("margin_account") as MarginAccount
        // Every request is scoped to this market uuid.
        marketUuid = account.marketUuid

        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        initView()
        bindClickListeners()

        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initView() {

        // While pulling, only progress_bar shows, driven by the pull distance; on release, the
        // circular and arrow views take over until the load ends.
        swipe_refresh.setHeaderView(
            LayoutInflater.from(this@LoanHistoryDetailActivity).inflate(
                R.layout.view_swipe_refresh, null, false
            )
        )
        swipe_refresh.setTargetScrollWithLayout(true)
        swipe_refresh.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                progress_circular.visibility = View.VISIBLE
                progress_arrow.visibility = View.VISIBLE
                progress_bar.visibility = View.GONE
                loadFirstPage()
            }

            // Maps pull distance to an animation frame, e.g. 100 gives frame 10 and 30 gives -4;
            // negative distances are ignored.
            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    progress_bar.setFrame(distance / 5 - 10)
                }
            }

            override fun onPullEnable(enable: Boolean) {
                progress_circular.visibility = View.GONE
                progress_arrow.visibility = View.GONE
                progress_bar.visibility = View.VISIBLE
            }
        })
        historyAdapter = LoanHistoryDetailAdapter()
        historyAdapter.bindToRecyclerView(rv_history)
        historyAdapter.disableLoadMoreIfNotFullPage()
        historyAdapter.setLoadMoreView(TransferLoadMoreView())
        // Reaching the list end calls loadNextPage, which appends the next page.
        historyAdapter.setOnLoadMoreListener(
            { loadNextPage() }, rv_history
        )
        // The empty view's icon follows the current theme, and its button retries the first load.
        val builder = EmptyView.Builder(this)
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            builder.setIconId(R.drawable.ic_empty_purple)
        } else {
            builder.setIconId(R.drawable.ic_empty)
        }
        builder.setMessage(getString(R.string.str_have_no_data))
        builder.setButtonClickListener {
            loadFirstPage()
        }
        historyAdapter.emptyView = builder.build()

        rv_history.layoutManager = LinearLayoutManager(this@LoanHistoryDetailActivity)
        // Opens the detail screen for the tapped row, passing that row under "loanData"; the row
        // must be Serializable or the cast throws.
        historyAdapter.setOnItemClickListener { adapter, view, position ->
            val intent = Intent(this, MarginAssetInformationActivoty::class.java)
            val item = historyAdapter.data[position]
            intent.putExtra("loanData", item as Serializable)
            startActivity(intent)
        }

        // Posting defers the first load until after onCreate has finished, by which time
        // selectedType and modeDialog have been assigned below.
        swipe_refresh.post {
            loadFirstPage()
        }

        // The type filter starts as the "total" label, which toApiType maps to no filter; this
        // also keeps pickedType non-null in the picker.
        selectedType = getString(R.string.str_total)

        // Lists the three asset modes; the first lambda turns each into its label, either the
        // "total" text or the base or quote asset symbol, and the second applies the chosen mode.
        modeDialog = SingleChoiceDialog(
            this,
            arrayOf(
                FilterMode.All,
                FilterMode.Currency1,
                FilterMode.Currency2
            ),
            { item: FilterMode ->
                when (item) {
                    FilterMode.All -> {
                        getString(R.string.str_total)
                    }
                    FilterMode.Currency1 -> {
                        account.base.asset.symbol
                    }
                    FilterMode.Currency2 -> {
                        account.quote.asset.symbol
                    }
                }
            },
            { item: FilterMode -> applyMode(item) }
        )

        iv_back.setImageDrawable(AppUtils.themedIcon(this@LoanHistoryDetailActivity, R.drawable.ic_back_arrow_left_white))
    }

    // Reloads the history from the first page with the current filters.
    private fun loadFirstPage() {
        // A reload asked for while any request is pending replaces it, so a filter changed
        // mid-load is fetched and the older answer never lands under the new label.
        if (loading) pageRequest?.dispose()
        // Wraps the callback API in a Single so the request can be disposed; the isDisposed checks
        // drop answers that arrive after disposal. Each page asks for 25 records and passes no
        // token, so it starts from the beginning.
        val disposable = Single.create(SingleOnSubscribe<PageResult<List<LoanHistoryDetail>>> { emitter ->
            JaltanoApi.getInstance().getMarginAccountDetails(
                marketUuid, currency, null, null, transferType, 25, null,
                object : ResultCallback<PageResult<List<LoanHistoryDetail>>> {
                    override fun onSuccess(data: PageResult<List<LoanHistoryDetail>>) {
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(data)
                        }
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e)
                        }
                    }
                })
        })
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                // The loading flag set here is what the guards at the top of loadFirstPage and
                // loadNextPage check; the next block clears it on success and failure alike.
                loading = true
                if (!swipe_refresh.isRefreshing) swipe_refresh.isRefreshing = true
            })
            .doFinally {
                loading = false
                swipe_refresh.isRefreshing = false
            }
            .subscribe(Consumer<PageResult<List<LoanHistoryDetail>>> { page ->
                historyAdapter.setNewData(page.data)
                pageToken = page.pageToken
                // A blank token means this first page is also the last, so load-more is closed at
                // once; true is passed here, unlike the next-page path.
                hasMore = !pageToken.isBlank()
                if (!hasMore) {
                    historyAdapter.loadMoreEnd(true)
                }
            }, Consumer<Throwable> { throwable ->
                if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                    ErrorToaster.showError(throwable, this@LoanHistoryDetailActivity, "")
                }
            })
        // Kept for cancellation and also registered with the base activity's disposables.
        pageRequest = disposable
        addDisposable(disposable)
    }

    // Loads the next page using the stored page token.
    private fun loadNextPage() {
        // Needs a successful loadFirstPage first, because pageToken is lateinit and only assigned
        // when a page arrives; hasMore starts true, so this guard alone doesn't establish that.
        if (loading || !hasMore) return
        // Same request as the first page, but it passes the stored pageToken to continue from
        // where the last page ended.
        val disposable = Single.create(SingleOnSubscribe<PageResult<List<LoanHistoryDetail>>> { emitter ->
            JaltanoApi.getInstance().getMarginAccountDetails(
                marketUuid, currency, null, null, transferType, 25, pageToken,
                object : ResultCallback<PageResult<List<LoanHistoryDetail>>> {
                    override fun onSuccess(data: PageResult<List<LoanHistoryDetail>>) {
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(data)
                        }
                    }

                    override fun onFailure(e: JaltanoException) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e)
                        }
                    }
                })
        })
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                loading = true
                swipe_refresh.isEnabled = false
            })
            .doFinally {
                loading = false
                swipe_refresh.isEnabled = true
            }
            .subscribe(Consumer<PageResult<List<LoanHistoryDetail>>> { page ->
                historyAdapter.addData(page.data)
                pageToken = page.pageToken
                hasMore = !pageToken.isBlank()
                if (!hasMore) {
                    historyAdapter.loadMoreEnd()
                } else {
                    historyAdapter.loadMoreComplete()
                }
            }, Consumer<Throwable> { throwable ->
                historyAdapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                    ErrorToaster.showError(throwable, this@LoanHistoryDetailActivity, "")
                }
            })
        pageRequest = disposable
        addDisposable(disposable)
    }

    /**
     * Updates the visible asset label and the currency filter together, then reloads from page
     * one. For example, Currency1 shows the base asset's symbol and sends its uuid; All shows the
     * "total" text and sends an empty string.
     */
    private fun applyMode(mode: FilterMode) {
        currency = when (mode) {
            FilterMode.All -> {
                tv_coin_num.text = getString(R.string.str_total)
                ""
            }
            FilterMode.Currency1 -> {
                tv_coin_num.text = account.base.asset.symbol
                account.base.asset.uuid
            }
            FilterMode.Currency2 -> {
                tv_coin_num.text = account.quote.asset.symbol
                account.quote.asset.uuid
            }
        }
        loadFirstPage()
    }

    /**
     * Asset filter choices: no asset filter, the account's base asset, or its quote asset.
     */
    private enum class FilterMode {
        All, Currency1, Currency2
    }

    private fun bindClickListeners() {

        iv_back.setOnClickListener { finish() }

        rl_currency.setOnClickListener { modeDialog.show() }

        rl_type.setOnClickListener { showTypePicker() }
    }

    /**
     * Builds the type wheel from localized labels; every label here needs a matching branch in
     * toApiType, or choosing it sends an empty type.
     */
    private fun showTypePicker() {
        val list = ArrayList<String>()
        list.add(getString(R.string.str_total))
        list.add(getString(R.string.str_loan_transfer_in))
        list.add(getString(R.string.str_loan_transfer_out))

        list.add(getString(R.string.str_loan_buy))
        list.add(getString(R.string.str_loan_sell))
        list.add(getString(R.string.str_loan))
        list.add(getString(R.string.str_loan_repay))

        list.add(getString(R.string.str_loan_interest))

        list.add(getString(R.string.str_loan_forced_interest))
        list.add(getString(R.string.str_loan_forced_liquidation))
        list.add(getString(R.string.str_loan_forced_scale_fee))

        list.add(getString(R.string.str_auto_interest))

        // Full-width popup anchored to the bottom of rl_parent; being focusable and
        // outside-touchable with a background drawable lets a touch outside close it.
        val popupWindow = PopupWindow(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val mView =
            LayoutInflater.from(this@LoanHistoryDetailActivity).inflate(R.layout.view_picker_pop, null)
        mView.pickerview.setData(list)
        mView.pickerview.setSelected(selectedType)
        var pickedType = selectedType
        mView.btn_cancel.setOnClickListener { popupWindow.dismiss() }
        mView.pickerview.setOnSelectListener { text ->
            // The wheel's entry becomes the type filter only on confirm; cancel, or a touch
            // outside, leaves selectedType and transferType as they were.
            pickedType = text
        }

        // Commits the wheel's choice, converts it to the server type, then reloads from page one
        // with the new filter.
        mView.btn_confirm.setOnClickListener {
            popupWindow.dismiss()
            selectedType = pickedType
            // pickedType starts as selectedType, which initView sets before any click can reach
            // this, so the assertion holds.
            toApiType(pickedType!!)
            loadFirstPage()
        }

        popupWindow.contentView = mView
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.showAtLocation(rl_parent, Gravity.BOTTOM, 0, 0)

    }

    /**
     * Maps a picker label back to the server's type name by comparing it with each localized
     * string, e.g. the repay label gives "RepayPrincipal"; "total" gives null and an unmatched
     * label gives "".
     */
    private fun toApiType(type: String) {
        transferType = if (type == getString(R.string.str_total)) {
            null
        } else if (type == getString(R.string.str_loan_transfer_in)) {
            "TransferIn"
        } else if (type == getString(R.string.str_loan_transfer_out)) {
            "TransferOut"
        } else if (type == getString(R.string.str_loan_buy)) {
            "TradeIn"
        } else if (type == getString(R.string.str_loan_sell)) {
            "TradeOut"
        } else if (type == getString(R.string.str_loan)) {
            "Loan"
        } else if (type == getString(R.string.str_loan_repay)) {
            "RepayPrincipal"
        } else if (type == getString(R.string.str_loan_interest)) {
            "RepayInterest"
        } else if (type == getString(R.string.str_loan_forced_interest)) {
            "ForceInterest"
        } else if (type == getString(R.string.str_loan_forced_liquidation)) {
            "ForceLiquidation"
        } else if (type == getString(R.string.str_loan_forced_scale_fee)) {
            "ForceLiquidationFee"
        } else if (type == getString(R.string.str_auto_interest)) {
            "AutoInterest"
        } else {
            ""
        }
    }

    /**
     * Only delegates to the superclass; no key is handled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override calls the NBS monitoring hooks around the matching superclass call
     * and changes nothing else.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    companion object
}
