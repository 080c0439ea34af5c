/*
 * Shows one funding-account asset: header figures for available, locked and fiat-converted
 * balance, then a paged list of that asset's records with time and type filters, plus deposit,
 * withdraw, transfer and trade actions. The asset arrives as JSON in the launching intent and is
 * parsed once in onCreate; initViews fills the header and builds the dialogs and list, and
 * onCreateDirector wires the buttons. refreshFirstPage replaces the list and loadNextPage appends
 * to it, both reading the shared filter fields, page token and isLoading flag. Every dialog choice
 * rewrites the filters and then calls refreshFirstPage.
 */
package com.jaltano.ui.asset.fund

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.ResultCallback
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.ValuatedAccount
import com.jaltano.model.FundAssetDetail
import com.jaltano.model.CreateWithdrawalInput
import com.jaltano.model.KycInfo
import com.jaltano.model.PageResult
import com.jaltano.model.TradingPair
import com.jaltano.model.UserProfile
import com.jaltano.ui.account.SecurityCenterActivity
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.ui.wallet.WalletDateUtil
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.inflateFromView
import com.jaltano.util.show
import com.jaltano.util.hide
import com.jaltano.util.pickByTheme
import com.jaltano.util.resolveThemeAttr
import com.jaltano.util.isCustomerWithdrawOnly
import com.jaltano.util.getStringRes
import com.jaltano.util.toObservableOnMain
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.truncateScale
import com.jaltano.view.DrawableTextView
import com.jaltano.view.EmptyView
import io.reactivex.Single
import io.reactivex.SingleEmitter
import one.big.R
import org.jetbrains.anko.startActivity
import org.threeten.bp.Instant

class FundAssetDetailActivity : BaseActivity() {

    /**
     * Assigned only in onCreate from the intent extra; every later assetPair!! relies on onCreate
     * finishing the activity when this stayed null.
     */
    private var assetPair: ValuatedAccount? = null
    private lateinit var adapter: FundAssetDetailAdapter

    /**
     * Shared guard for both list queries: while one is in flight, refreshFirstPage and
     * loadNextPage return at once, so a page request never overlaps another.
     */
    private var isLoading: Boolean = false
    /**
     * Filter state read by both queries; null means no type filter. It is rewritten by the type
     * dialog before each refresh.
     */
    private var transactionTypeKey: String? = null
    /**
     * ISO-8601 instants from Instant.toString(); both null means no time bounds.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    // Passed to the query as is; no filter on this screen sets it.
    private var status: String? = null
    /**
     * Token from the last response, passed to loadNextPage's query to fetch the following page; a
     * blank value means there is no further page.
     */
    private lateinit var pageToken: String
    /**
     * Starts true so the first load-more can run; after each response it becomes
     * pageToken.isNotBlank().
     */
    private var hasMore: Boolean = true

    private lateinit var timeDialog: SingleChoiceDialog<TimeRange>
    private lateinit var typeDialog: SingleChoiceDialog<TransactionType>

    /**
     * Declared in the same order as the time dialog's items; each value maps to one label string
     * and one start-time calculation in initViews.
     */
    private enum class TimeRange { ALL, SEVEN, ONR, THREE, SIX }
    /**
     * Each value maps to a label and to the key string sent as the type filter; ALLTYPE sends no
     * key.
     */
    private enum class TransactionType {
        ALLTYPE, DEPSOIT, TRANSFERIN, REWARD, OTHERIN,
        WIDTHDRAW, TRANSFEROUT, ACTIVE, OTHEROUT, EXCHANGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_asset_detail)

        try {
            // Any parse failure, including a missing extra, is swallowed and leaves assetPair
            // null, which the check below turns into finish().
            assetPair = NBSGsonInstrumentation.fromJson(
                Gson(),
                intent.getStringExtra("asset_pair_json"),
                ValuatedAccount::class.java
            ) as ValuatedAccount?
        } catch (_: Exception) {
        }
        // Returning before initViews means no view or listener is set up for a missing asset; the
        // tracing end call is made on both exit paths.
        if (assetPair == null) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }

        initViews()
        onCreateDirector()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.back).setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
        findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).setHeaderView(
            findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).inflateFromView(R.layout.view_swipe_refresh)
        )
        findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).setTargetScrollWithLayout(true)
        // The three animation views switch roles: while pulling only animation_view shows, and
        // once a refresh starts the refreshing animation and iv_after show instead.
        findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).setOnPullRefreshListener(object :
            SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                findViewById<LottieAnimationView>(R.id.animation_refreshing).show()
                findViewById<ImageView>(R.id.iv_after).show()
                findViewById<LottieAnimationView>(R.id.animation_view).hide()
                refreshFirstPage()
            }

            override fun onPullDistance(i: Int) {
                if (i >= 0) {
                    // Maps pull distance to an animation frame: a pull of 100 gives frame 10, and
                    // a pull below 50 gives a negative frame.
                    findViewById<LottieAnimationView>(R.id.animation_view).setFrame((i / 5) - 10)
                }
            }

            override fun onPullEnable(z: Boolean) {
                findViewById<LottieAnimationView>(R.id.animation_refreshing).hide()
                findViewById<ImageView>(R.id.iv_after).hide()
                findViewById<LottieAnimationView>(R.id.animation_view).show()
            }
        })

        // The label carries the current fiat key in brackets after the localised word.
        findViewById<TextView>(R.id.tvEquivalentLabel).text = "${getStringRes(R.string.equivalent_str)} (${FiatPriceManager.requestKey})"
        findViewById<ImageView>(R.id.ivAsset)
            .loadCoinIcon(pickByTheme(assetPair!!.asset.logo.defaultUrl, assetPair!!.asset.logo.whiteUrl))
        findViewById<TextView>(R.id.tvAssetTitle).text =
            assetPair!!.asset.symbol + " " + getString(R.string.asset_detail)
        // Available is balance minus lockedBalance as BigDecimal, e.g. balance 10.5 and locked
        // 2.25 give 8.25, then passed through truncateScale with the asset's scale; toPlainString
        // keeps exponent notation out of the text.
        findViewById<TextView>(R.id.tvAvailable).text =
            assetPair!!.balance.toBigDecimal().minus(assetPair!!.lockedBalance.toBigDecimal())
                .truncateScale(assetPair!!.asset.scale).toPlainString()
        findViewById<TextView>(R.id.tvLocked).text =
            assetPair!!.lockedBalance.toBigDecimal().truncateScale(assetPair!!.asset.scale).toPlainString()

        // Falls back to the placeholder text when there is no BTC estimate or it cannot be converted.
        assetPair!!.estimatedBtc?.let {
            FiatPriceManager.convertAmount("BTC", it, reserveZero = false, refreshPrice = false)?.let { fiatValue ->
                setPriceText(findViewById<TextView>(R.id.tvConvert), fiatValue, false)
            }
        } ?: run {
            findViewById<TextView>(R.id.tvConvert).text = getString(R.string.str_default_text)
        }

        // The dialog takes the items, a label function and a choice handler; the handler updates
        // the time label, sets the bounds and reloads the first page.
        timeDialog = SingleChoiceDialog(this, arrayOf(
            TimeRange.ALL, TimeRange.SEVEN, TimeRange.ONR, TimeRange.THREE, TimeRange.SIX
        ), { it ->
            when (it) {
                TimeRange.ALL -> getString(R.string.bc_all)
                TimeRange.SEVEN -> getString(R.string.bc_a_week)
                TimeRange.ONR -> getString(R.string.bc_one_month)
                TimeRange.THREE -> getString(R.string.bc_three_months)
                TimeRange.SIX -> getString(R.string.bc_six_months)
            }
        }, {
            // Every choice first sets endTime to now, so each bounded range ends at the moment of
            // choosing; ALL then clears both bounds.
            endTime = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
            when (it) {
                TimeRange.ALL -> {
                    findViewById<TextView>(R.id.tvTime).text = getString(R.string.bc_all)
                    startTime = null
                    endTime = null
                    refreshFirstPage()
                }
                TimeRange.SEVEN -> {
                    findViewById<TextView>(R.id.tvTime).text = getString(R.string.bc_a_week)
                    // Only startTime changes per range; endTime keeps the value set above.
                    startTime = Instant.ofEpochMilli(WalletDateUtil.weekAgoMillis()).toString()
                    refreshFirstPage()
                }
                TimeRange.ONR -> {
                    findViewById<TextView>(R.id.tvTime).text = getString(R.string.bc_one_month)
                    WalletDateUtil.monthAgoText()
                    startTime = Instant.ofEpochMilli(WalletDateUtil.monthAgoMillis()).toString()
                    refreshFirstPage()
                }
                TimeRange.THREE -> {
                    findViewById<TextView>(R.id.tvTime).text = getString(R.string.bc_three_months)
                    startTime = Instant.ofEpochMilli(WalletDateUtil.threeMonthsAgoMillis()).toString()
                    refreshFirstPage()
                }
                TimeRange.SIX -> {
                    findViewById<TextView>(R.id.tvTime).text = getString(R.string.bc_six_months)
                    WalletDateUtil.halfYearAgoText()
                    startTime = Instant.ofEpochMilli(WalletDateUtil.halfYearAgoMillis()).toString()
                    refreshFirstPage()
                }
            }
        })

        // Same dialog pattern as the time filter, with the handler setting transactionTypeKey and
        // reloading.
        typeDialog = SingleChoiceDialog(this, arrayOf(
            TransactionType.ALLTYPE, TransactionType.DEPSOIT, TransactionType.TRANSFERIN,
            TransactionType.REWARD, TransactionType.OTHERIN, TransactionType.WIDTHDRAW,
            TransactionType.TRANSFEROUT, TransactionType.ACTIVE, TransactionType.OTHEROUT,
            TransactionType.EXCHANGE
        ), { it ->
            when (it) {
                TransactionType.ALLTYPE -> getString(R.string.bc_all)
                TransactionType.DEPSOIT -> getString(R.string.str_deposit)
                TransactionType.TRANSFERIN -> getString(R.string.asset_detail_transfer_in)
                TransactionType.REWARD -> getString(R.string.asset_detail_reward)
                TransactionType.OTHERIN -> getString(R.string.asset_detail_other_in)
                TransactionType.WIDTHDRAW -> getString(R.string.str_withdraw)
                TransactionType.TRANSFEROUT -> getString(R.string.asset_detail_transfer_out)
                TransactionType.ACTIVE -> getString(R.string.asset_detail_events)
                TransactionType.OTHEROUT -> getString(R.string.asset_detail_other_out)
                TransactionType.EXCHANGE -> getString(R.string.asset_detail_exchange)
            }
        }, {
            when (it) {
                TransactionType.ALLTYPE -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.bc_all)
                    transactionTypeKey = null
                    // Choosing all types also clears startTime and endTime, so the next query has
                    // no time bounds; the time label is reset to match.
                    findViewById<TextView>(R.id.tvTime).text = getString(R.string.bc_all)
                    startTime = null
                    endTime = null
                    refreshFirstPage()
                }
                TransactionType.DEPSOIT -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.str_deposit)
                    // These keys are the strings sent to getFundAccountDetails and do not always match
                    // the enum names, e.g. WIDTHDRAW sends "WITHDRAWAL" and ACTIVE sends "EVENT".
                    transactionTypeKey = "DEPOSIT"
                    refreshFirstPage()
                }
                TransactionType.TRANSFERIN -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_transfer_in)
                    transactionTypeKey = "TRANSFERIN"
                    refreshFirstPage()
                }
                TransactionType.REWARD -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_reward)
                    transactionTypeKey = "REWARD"
                    refreshFirstPage()
                }
                TransactionType.OTHERIN -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_other_in)
                    transactionTypeKey = "OTHERIN"
                    refreshFirstPage()
                }
                TransactionType.WIDTHDRAW -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.str_withdraw)
                    transactionTypeKey = "WITHDRAWAL"
                    refreshFirstPage()
                }
                TransactionType.TRANSFEROUT -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_transfer_out)
                    transactionTypeKey = "TRANSFEROUT"
                    refreshFirstPage()
                }
                TransactionType.ACTIVE -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_events)
                    transactionTypeKey = "EVENT"
                    refreshFirstPage()
                }
                TransactionType.OTHEROUT -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_other_out)
                    transactionTypeKey = "OTHEROUT"
                    refreshFirstPage()
                }
                TransactionType.EXCHANGE -> {
                    findViewById<TextView>(R.id.tvType).text = getString(R.string.asset_detail_exchange)
                    transactionTypeKey = "EXCHANGE"
                    refreshFirstPage()
                }
            }
        })

        // The asset's scale goes to the adapter so rows use the same number of decimals as the
        // header.
        adapter = FundAssetDetailAdapter(assetPair!!.asset.scale)
        adapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView))
        // Load-more is attached to the RecyclerView, so scrolling to the end calls loadNextPage;
        // the empty view's button retries the first page.
        adapter.disableLoadMoreIfNotFullPage()
        adapter.setLoadMoreView(TransferLoadMoreView())
        adapter.setOnLoadMoreListener({ loadNextPage() },
            findViewById<RecyclerView>(R.id.recyclerView))
        adapter.setEmptyView(EmptyView.Builder(this).apply {
            setIconId(R.drawable.ic_empty)
            setMessage(getString(R.string.str_have_no_data))
            setButtonClickListener { refreshFirstPage() }
        }.build())
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Posted to the refresh layout so the first load starts after the layout is attached and
        // can show its refreshing state.
        findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).post { refreshFirstPage() }
        adapter.setOnItemClickListener { adapter, view, position ->
            onItemClick(adapter, view, position)
        }

        // Trade is offered only when a market group other than FAV_MARKET holds a pair whose base
        // asset is this asset; onMarketClick repeats the same filter to build its list.
        val groups = MarketFavouriteManager.getInstance().marketGroups.filter { it.id != "FAV_MARKET" }
        val pairs = groups.flatMap { it.pairs }
        val markets = pairs.filter {
            it.baseAssetUuid == assetPair!!.asset.uuid
        }
        if (markets.isEmpty()) {
            findViewById<View>(R.id._lastDivider).hide()
            findViewById<DrawableTextView>(R.id.rlTrade).hide()
        } else {
            findViewById<View>(R.id._lastDivider).show()
            findViewById<DrawableTextView>(R.id.rlTrade).show()
        }
        // When login is required, the deposit and withdraw buttons and their dividers are hidden.
        if (AccountSessionManager.getInstance().isLoginRequired) {
            findViewById<DrawableTextView>(R.id.depositTv).hide()
            findViewById<View>(R.id._firstDivider).hide()
            findViewById<DrawableTextView>(R.id.rlWithdraw).hide()
            findViewById<View>(R.id._secondDivider).hide()
        }
    }

    private fun onCreateDirector() {
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackClick(it) }
        findViewById<RelativeLayout>(R.id.rlTime).setOnClickListener { onTimeClick(it) }
        findViewById<RelativeLayout>(R.id.rlType).setOnClickListener { onTypeClick(it) }
        findViewById<DrawableTextView>(R.id.rlTrade).setOnClickListener { onMarketClick(it) }
        findViewById<DrawableTextView>(R.id.rlTransfer).setOnClickListener { onTransferClick(it) }
        findViewById<DrawableTextView>(R.id.rlWithdraw).setOnClickListener { onWithdrawClick(it) }
        // For withdraw-only customers the deposit button is greyed out and disabled; the listener
        // below is still attached, but a disabled view does not deliver clicks.
        if (isCustomerWithdrawOnly()) {
            findViewById<DrawableTextView>(R.id.depositTv).setDrawableTint(this.resolveThemeAttr(R.attr.b1_text_light_dark_gray))
            findViewById<DrawableTextView>(R.id.depositTv).setTextColor(this.resolveThemeAttr(R.attr.b1_text_light_dark_gray))
            findViewById<DrawableTextView>(R.id.depositTv).isEnabled = false
        }
        findViewById<DrawableTextView>(R.id.depositTv).setOnClickListener { onAddressClick(it) }
    }

    /**
     * Loads the first page for the current filters, with a null page token, and replaces the whole
     * list; every filter change, pull-to-refresh and empty-view retry goes through here.
     */
    private fun refreshFirstPage() {
        if (isLoading) return
        // The callback API is wrapped in a Single; each callback checks isDisposed so a result
        // arriving after the subscription was disposed is not emitted.
        addDisposable(Single.create { emitter: SingleEmitter<PageResult<List<FundAssetDetail>>> ->
            JaltanoApi.getInstance().getFundAccountDetails(assetPair!!.asset.uuid,
                startTime, endTime, status, transactionTypeKey, null,
                object : ResultCallback<PageResult<List<FundAssetDetail>>> {
                    override fun onSuccess(data: PageResult<List<FundAssetDetail>>) {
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
        }.toObservableOnMain().doOnSubscribe {
            isLoading = true
            // A pull-to-refresh has already set the spinner, so it is only turned on here for
            // loads started in code.
            if (!findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
                findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
            }
        }.doFinally {
            isLoading = false
            findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        }.subscribe({ result ->
            adapter.setNewData(result.data)
            // A blank token ends paging: hasMore goes false and the adapter is told there is no
            // more data.
            pageToken = result.pageToken
            hasMore = pageToken.isNotBlank()
            if (!hasMore) {
                adapter.loadMoreEnd(true)
            }
        }, { error ->
            if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                ErrorToaster.showError(error, this, "")
            }
        }))
    }

    /**
     * Reads the row from this activity's adapter field by position, not from the adapter passed
     * in, and opens its detail with the asset scale.
     */
    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        ActivityNavigator.openFundAssetInformation(this,
            this.adapter.data.get(position) as FundAssetDetail, assetPair!!.asset.scale
        )
    }

    private fun onBackClick(view: View) { finish() }
    private fun onTimeClick(view: View) { timeDialog.show() }
    private fun onTypeClick(view: View) { typeDialog.show() }
    /**
     * Lists this asset's markets from every non-favourite group; choosing one opens the trade page
     * for that pair and closes this screen. Nothing happens when no pair matches.
     */
    private fun onMarketClick(view: View) {
        val groups = MarketFavouriteManager.getInstance().marketGroups.filter { it.id != "FAV_MARKET" }
        val pairs = groups.flatMap { it.pairs }.filter{ it.baseAssetUuid == assetPair!!.asset.uuid }
        val markets = pairs.takeIf { it.isNotEmpty() }
        markets?.let {
            SingleChoiceDialog(this, it.toTypedArray(),
                TradingPair::getName,
                {
                    ActivityNavigator.openMainTradePage(this, it, true)
                    finish()
                }, highlightSelected = false).show()
        }
    }

    /**
     * Opens a transfer of type XN for this asset's symbol, tagged as coming from the wallet.
     */
    private fun onTransferClick(view: View) {
        TransferHelper.openTransfer(this, TransferType.XN,
            assetPair!!.asset.symbol, "", whereFrom = "wallet")
    }

    /**
     * Fetches the user profile behind a loading dialog and checks it before allowing a withdrawal:
     * unfinished KYC shows the verification prompt, a disabled asset PIN shows the PIN prompt, and
     * otherwise the withdraw screen opens for the funding account.
     */
    private fun onWithdrawClick(view: View) {
        val context = this
        val loadingDialog = LoadingDialog(context)
        loadingDialog.setCanceledOnTouchOutside(false)
        // The profile is read synchronously inside the Single and emitted only if the subscription
        // is still live.
        addDisposable(Single.create { emitter: SingleEmitter<UserProfile> ->
            val profile = JaltanoApi.getInstance().profile
            if (!emitter.isDisposed) {
                emitter.onSuccess(profile)
            }
        }.toObservableOnMain().doOnSubscribe { disposable ->
            loadingDialog.show()
            // Cancelling the loading dialog disposes the request, so no dialog or navigation
            // follows a cancelled check; doFinally still dismisses the dialog.
            loadingDialog.setOnCancelListener {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            }
        }.doFinally {
            loadingDialog.dismiss()
        }.subscribe({ profile ->
            if (profile.kycState == KycInfo.KycState.PENDING
                || profile.kycState == KycInfo.KycState.SUBMITTED
                || profile.kycState == KycInfo.KycState.REJECTED) {
                showKycDialog(context,
                    getString(R.string.str_not_kyc_title),
                    getString(R.string.str_not_kyc_msg), true)
            } else if (!profile.assetPinEnabled) {
                showKycDialog(context,
                    getString(R.string.str_not_asset_pin_title),
                    getString(R.string.str_not_asset_pin_msg))
            } else {
                // The funding account type is passed so the withdrawal draws from this funding
                // balance.
                ActivityNavigator.openWithdraw(context, assetPair!!.asset.symbol, null,
                    CreateWithdrawalInput.WithdrawalAccountType.FUNDING, null)
            }
        }, { e ->
            if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                ErrorToaster.showError(e, context, null)
            }
        }))
    }

    /**
     * Builds a two-button dialog whose custom layout holds the title and message; isKyc decides
     * where the confirm button leads.
     */
    private fun showKycDialog(activity: FundAssetDetailActivity, title: String, msg: String, isKyc: Boolean = false) {
        val dialog = CommonDialog.Builder(activity)
            .setCustomViewRes(R.layout.view_kyc_pin_setting)
            .setCancelButton(activity.getString(R.string.str_cancel), null)
            .setConfirmButton(activity.getString(R.string.str_go_setting)) {
                onPinSettingClick(isKyc, activity, it)
            }
            .build()
        dialog.customView.findViewById<TextView>(R.id.dialogTitle).text = title
        dialog.customView.findViewById<TextView>(R.id.dialogMessage).text = msg
        dialog.show()
    }

    /**
     * isKyc true opens identity verification; false opens the security center, where the asset PIN
     * is set.
     */
    private fun onPinSettingClick(isKyc: Boolean, activity: FundAssetDetailActivity, v: View) {
        if (isKyc) {
            ActivityNavigator.openIdentityVerification(activity)
        } else {
            activity.startActivity<SecurityCenterActivity>()
        }
    }

    private fun onAddressClick(view: View) {
        ActivityNavigator.openDepositForAsset(this, assetPair!!.asset.uuid)
    }

    /**
     * Appends the next page using the stored pageToken; it runs only when no load is in flight and
     * the previous response returned a non-blank token.
     */
    private fun loadNextPage() {
        if (isLoading || !hasMore) return
        addDisposable(Single.create { emitter: SingleEmitter<PageResult<List<FundAssetDetail>>> ->
            JaltanoApi.getInstance().getFundAccountDetails(assetPair!!.asset.uuid,
                startTime, endTime, status, transactionTypeKey, pageToken,
                object : ResultCallback<PageResult<List<FundAssetDetail>>> {
                    override fun onSuccess(data: PageResult<List<FundAssetDetail>>) {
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
        }.toObservableOnMain().doOnSubscribe {
            isLoading = true
            // Pull-to-refresh is disabled while a page is being appended, so a refresh cannot
            // start until this load ends.
            findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).setEnabled(false)
        }.doFinally {
            isLoading = false
            findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).setEnabled(true)
        }.subscribe({ result ->
            adapter.addData(result.data)
            pageToken = result.pageToken
            hasMore = pageToken.isNotBlank()
            if (!hasMore) {
                // loadMoreEnd stops further load-more calls, and loadMoreComplete readies the
                // footer for the next page.
                adapter.loadMoreEnd()
            } else {
                adapter.loadMoreComplete()
            }
        }, { error ->
            adapter.loadMoreFail()
            if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                ErrorToaster.showError(error, this, "")
            }
        }))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * These lifecycle overrides only wrap the superclass calls with tracing begin and end calls.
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
}
