/*
 * Lets the user pick a wallet asset for a deposit or a withdrawal and then opens the matching
 * screen. On create it reads the account type and operation from the intent, fills a
 * companion-level asset cache once, and picks BTC, USDT, ETH and EOS as common assets.
 * onAssetsLoaded then builds the letter-sorted main list with a sidebar jump, a header with recent
 * picks from Hawk storage and the common grid, and a symbol search overlay. Every click path ends
 * in onAssetSelected: deposits navigate at once, while withdrawals first fetch the profile and
 * check KYC state and the asset PIN. Recent picks are stored under separate keys for deposit and
 * withdraw.
 */
package com.jaltano.ui.wallet

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.ActionLog
import com.jaltano.model.WalletAsset
import com.jaltano.model.CreateWithdrawalInput
import com.jaltano.model.KycInfo
import com.jaltano.model.UserProfile
import com.jaltano.otc.OTCApiException
import com.jaltano.ui.ClearEditTextView
import com.jaltano.ui.PairLetterComparator
import com.jaltano.ui.SlideBarView
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.inflateFromView
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.EmptyView
import io.reactivex.Single
import io.reactivex.SingleEmitter
import one.big.R
import java.util.Collections

class AccountListActivity : BaseActivity() {

    /**
     * Shared by the main RecyclerView and the sidebar listener, which scrolls through it, so both
     * must use this one instance.
     */
    private lateinit var manager: LinearLayoutManager
    private lateinit var adapter: AccountListAdapter
    /**
     * Set from the "operationType" intent extra, where 1 means deposit and 2 means withdraw; it
     * picks the click behaviour and the history storage key.
     */
    private lateinit var operationType: ActionLog.ActionType
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var pinyinComparator: PairLetterComparator
    private lateinit var searchAdapter: AccountListSearchAdapter
    /**
     * Holds the symbol of the last clicked asset; every click handler sets it after
     * onAssetSelected has run.
     */
    private var selectedSymbol: String = ""
    /**
     * Starts empty and is replaced in onAssetsLoaded by the same list object as the companion
     * cache, so sorting it also reorders that cache; search and history lookup read it.
     */
    private var assets: List<WalletAsset> = arrayListOf()
    /**
     * FUNDING unless the intent carries an "accountType" extra; it is only passed on to the
     * withdraw screen.
     */
    private var accountType = CreateWithdrawalInput.WithdrawalAccountType.FUNDING
    private var commonAssets: ArrayList<WalletAsset> = arrayListOf()
    /**
     * Two separate instances of one adapter class: one for the recent-picks grid and one for the
     * common-assets grid in the header.
     */
    private val historyAdapter: HistoryAssetAdapter = HistoryAssetAdapter()
    private val commonAdapter: HistoryAssetAdapter = HistoryAssetAdapter()

    companion object {
        // Kept in the companion object, so it outlives this activity and is shared by every later
        // instance; it is only filled through loadAssetsThen and never holds stub assets.
        private val allAssets = mutableListOf<WalletAsset>()

        fun getAllAssets(): List<WalletAsset> {
            return allAssets
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_list)

        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)

        // The default account type is replaced only when the extra is present.
        if (intent.getSerializableExtra("accountType") != null) {
            accountType = intent.getSerializableExtra("accountType") as CreateWithdrawalInput.WithdrawalAccountType
        }

        when (intent.getIntExtra("operationType", 0)) {
            1 -> {
                operationType = ActionLog.ActionType.deposit
            }
            2 -> {
                operationType = ActionLog.ActionType.withdraw
            }
        }

        manager = LinearLayoutManager(this@AccountListActivity)

        searchAdapter = AccountListSearchAdapter()
        // The search list is a separate overlay; filterAssets shows it only while the query is not
        // empty.
        searchAdapter.bindToRecyclerView(findViewById(R.id.searchRecyclerView))
        searchAdapter.setEmptyView(EmptyView(this@AccountListActivity))
        findViewById<RecyclerView>(R.id.searchRecyclerView).layoutManager = LinearLayoutManager(this@AccountListActivity)

        searchAdapter.setOnItemClickListener { _, _, position ->
            val asset = searchAdapter.data[position] as WalletAsset
            onAssetSelected(asset)
            selectedSymbol = asset.symbol
        }

        findViewById<TextView>(R.id.walletTv).setOnClickListener {
            ActivityNavigator.openWalletPage(this@AccountListActivity)
        }

        // Common assets keep the order of the cache, so on a later open they follow the sort
        // applied by an earlier instance.
        loadAssetsThen {
            getAllAssets().forEach { asset ->
                if (asset.symbol in arrayOf("BTC", "USDT", "ETH", "EOS")) {
                    commonAssets.add(asset)
                }
            }
            onAssetsLoaded()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    // Loads the asset list once, then runs the callback
    private fun loadAssetsThen(callback: () -> Unit) {
        // An empty cache triggers a fetch. If a fetch returns only stub assets, the cache stays
        // empty and the next open fetches again.
        if (allAssets.isEmpty()) {
            // This local dialog finishes the activity when it is cancelled. The error branch below
            // calls cancel(), so a failed load closes the screen instead of showing an empty list.
            val loadingDialog = LoadingDialog(this)
            loadingDialog.setCanceledOnTouchOutside(false)
            loadingDialog.setOnCancelListener {
                finish()
            }
            // Single.create runs subscribeAssets; an exception thrown there becomes an onError,
            // and addDisposable registers the subscription with the base activity.
            addDisposable(Single.create<List<WalletAsset>> { subscribeAssets(it) }
                    .toObservableOnMain()
                    .doOnSubscribe { _ -> loadingDialog.show() }
                    .subscribe({ assets ->
                        loadingDialog.dismiss()
                        allAssets.addAll(assets.filterNot { it.stub })
                        callback()
                    }, {
                        loadingDialog.cancel()
                    }))
        } else {
            callback()
        }
    }

    /**
     * Fetches the assets synchronously and emits them only if the subscriber has not disposed in
     * the meantime.
     */
    private fun subscribeAssets(emitter: SingleEmitter<List<WalletAsset>>) {
        val assets = JaltanoApi.getInstance().assets
        if (!emitter.isDisposed()) {
            emitter.onSuccess(assets)
        }
    }

    /**
     * Must run only after the cache is filled, because it creates the adapter and comparator that
     * the sidebar listener and filterAssets rely on.
     */
    private fun onAssetsLoaded() {
        pinyinComparator = PairLetterComparator()
        val sidebar = findViewById<SlideBarView>(R.id.slideBar)
        val dialog = findViewById<TextView>(R.id.dialog)
        sidebar.setTextView(dialog)
        sidebar.setOnTouchingLetterChangedListener(object :
                SlideBarView.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(letter: String) {
                // The letter's first character code is looked up, for example 'B' gives 66. The
                // header view comes before the data rows, so headerLayoutCount is added; -1 means
                // no asset has that letter and nothing scrolls.
                val position = adapter.findPositionByInitial(letter[0].toInt())
                if (position != -1) {
                    manager.scrollToPositionWithOffset(position + adapter.headerLayoutCount, 0)
                }
            }
        })
        assets = indexByInitial(allAssets)
        Collections.sort(assets, pinyinComparator)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        adapter = AccountListAdapter()
        adapter.bindToRecyclerView(findViewById(R.id.recyclerView))
        adapter.setNewData(assets)
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val asset = adapter.data[position] as WalletAsset
            onAssetSelected(asset)
            selectedSymbol = asset.symbol
        }

        val header = inflateFromView(findViewById<RecyclerView>(R.id.recyclerView),
                R.layout.view_account_list_header)
        // Any operation other than deposit reads the withdraw history key.
        val cacheKey = if (operationType == ActionLog.ActionType.deposit) {
            "cache_key_search_deposit_records"
        } else {
            "cache_key_search_withdrawt_records"
        }

        // Stored symbols are mapped back to currently loaded assets; symbols that are no longer
        // loaded are dropped, and at most six remain. Stored [ETH, XYZ, BTC] with XYZ not loaded
        // gives [ETH, BTC].
        val searchRecords = com.orhanobut.hawk.Hawk.get(cacheKey, emptyList<String>())
                .mapNotNull { record ->
                    assets.firstOrNull { it.symbol == record }
                }
                .take(6)

        val historyRecyclerView = header.findViewById<RecyclerView>(R.id.historyRecordRv)
        historyRecyclerView.addItemDecoration(ItemSpacingDecoration())
        // Both header grids use three columns, matching the column arithmetic in
        // ItemSpacingDecoration.
        historyRecyclerView.layoutManager = GridLayoutManager(this, 3)
        historyAdapter.setNewData(searchRecords)
        historyAdapter.setOnItemClickListener { _, _, position ->
            val asset = historyAdapter.data[position]
            onAssetSelected(asset)
            selectedSymbol = asset.symbol
        }
        historyRecyclerView.adapter = historyAdapter

        val historyLayout = header.findViewById<LinearLayout>(R.id.historyLayout)
        historyLayout.visibility = if (searchRecords.isEmpty()) View.GONE else View.VISIBLE

        val clearIv = header.findViewById<ImageView>(R.id.clearIv)
        clearIv.setOnClickListener {
            // Clears the grid, the stored list for the current operation and the section
            // visibility together, so a reopened screen shows no history.
            historyAdapter.setNewData(null)
            val clearCacheKey = if (operationType == ActionLog.ActionType.deposit) {
                "cache_key_search_deposit_records"
            } else {
                "cache_key_search_withdrawt_records"
            }
            com.orhanobut.hawk.Hawk.put(clearCacheKey, emptyList<String>())
            historyLayout.visibility = View.GONE
        }
        clearIv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_delete_account_history))

        val commonRecyclerView = header.findViewById<RecyclerView>(R.id.commonCurrencyRv)
        commonRecyclerView.addItemDecoration(ItemSpacingDecoration())
        commonRecyclerView.layoutManager = GridLayoutManager(this, 3)
        commonAdapter.setNewData(commonAssets)
        commonAdapter.setOnItemClickListener { _, _, position ->
            val asset = commonAdapter.data[position]
            onAssetSelected(asset)
            selectedSymbol = asset.symbol
        }

        commonRecyclerView.adapter = commonAdapter

        val commonLayout = header.findViewById<LinearLayout>(R.id.commonLayout)
        commonLayout.visibility = if (commonAssets.isEmpty()) View.GONE else View.VISIBLE

        // Added as the adapter's header, which is why sidebar positions are offset by
        // headerLayoutCount.
        adapter.addHeaderView(header)
        findViewById<ClearEditTextView>(R.id.searchEt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
            ) {
            }

            override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
                // The list is filtered again on every text change, including deletions down to an
                // empty query.
                filterAssets(s.toString())
            }
        })
    }

    /**
     * Deposit navigates, saves and finishes right away. Withdraw waits for the asynchronous
     * profile check. Any other operation type does nothing.
     */
    private fun onAssetSelected(asset: WalletAsset) {
        when (operationType) {
            ActionLog.ActionType.deposit -> {
                ActivityNavigator.startDepositActivity(
                        this,
                        asset.symbol,
                        asset.name,
                        asset.uuid,
                        asset.memoRequired
                )
                saveToHistory(asset)
                finish()
            }
            ActionLog.ActionType.withdraw -> {
                loadCustomerForWithdraw(asset)
            }
            else -> {
            }
        }
    }

    /**
     * Cancelling the dialog disposes the subscription, so a late profile result is ignored;
     * doFinally dismisses the dialog after success, error or disposal.
     */
    private fun loadCustomerForWithdraw(asset: WalletAsset) {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        addDisposable(Single.create<UserProfile> { emitCustomer(it) }
                .toObservableOnMain()
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ customer ->
                    if (customer.kycState == KycInfo.KycState.PENDING
                            || customer.kycState == KycInfo.KycState.SUBMITTED
                            || customer.kycState == KycInfo.KycState.REJECTED) {
                        showLongErrorMessageRes(R.string.str_not_kyc_title)
                    } else {
                        if (!customer.assetPinEnabled) {
                            showLongErrorMessageRes(R.string.str_not_asset_pin_title)
                        } else {
                            // History is saved and the screen closed only inside this callback, so
                            // they depend on openWithdraw invoking it.
                            ActivityNavigator.openWithdraw(this, asset.symbol, null, accountType) {
                                saveToHistory(asset)
                                finish()
                            }
                        }
                    }
                }, { t ->
                    val isTokenExpiry = TokenExpiryHandler.handleTokenExpiry(t)
                    if (!isTokenExpiry) {
                        if (t is OTCApiException) {
                            // Error code 40310 shows the reset-password message; every other error
                            // goes to the generic toaster.
                            if (t.errorCode == 40310) {
                                showLongErrorMessageRes(R.string.bc_reset_password)
                            } else {
                                ErrorToaster.showError(t, this, "")
                            }
                        } else {
                            ErrorToaster.showError(t, this, "")
                        }
                    }
                }))
    }

    private fun emitCustomer(emitter: SingleEmitter<UserProfile>) {
        val profile = JaltanoApi.getInstance().profile
        if (!emitter.isDisposed()) {
            emitter.onSuccess(profile)
        }
    }

    /**
     * Builds the list from what the history grid shows, removes an existing entry with the same
     * symbol, puts the pick first and keeps six. History [ETH, BTC, EOS] with BTC picked becomes
     * [BTC, ETH, EOS]. Only storage is written; the grid itself is not refreshed.
     */
    private fun saveToHistory(asset: WalletAsset) {
        val list = historyAdapter.data
                .filterNot {
                    it.symbol == asset.symbol
                }
                .toMutableList()
        list.add(0, asset)
        val take = list.take(6)
        val cacheKey = if (operationType == ActionLog.ActionType.deposit) {
            "cache_key_search_deposit_records"
        } else {
            "cache_key_search_withdrawt_records"
        }
        com.orhanobut.hawk.Hawk.put(cacheKey, take.map { it.symbol })
    }

    /**
     * Each cell's root view is used directly as a TextView showing the symbol.
     */
    private class HistoryAssetAdapter : BaseAdapter<WalletAsset, BaseViewHolder>(R.layout.row_search_market_record_item) {
        override fun convert(helper: BaseViewHolder, item: WalletAsset) {
            val textView = helper.itemView as TextView
            textView.text = item.symbol
        }
    }

    // Sets each asset's index letter from the first letter of its symbol, "#" when it is not A-Z
    private fun indexByInitial(list: List<WalletAsset>): List<WalletAsset> {
        // Writes note on each element of the passed list in place and returns that same list.
        for (i in list.indices) {
            val text = list[i].symbol
            // Only the first character is taken, so "usdt" gives "U" and "1INCH" gives "#".
            val initial = AppUtils.toUpperCaseUs(text.substring(0, 1))
            if (initial.matches(Regex("[A-Z]"))) {
                list[i].note = AppUtils.toUpperCaseUs(initial)
            } else {
                list[i].note = "#"
            }
        }
        return list
    }

    /**
     * An empty query hides the overlay and clears its data. Otherwise symbols are matched as
     * case-insensitive substrings, so "us" matches USDT, and the matches are sorted with the main
     * list's comparator.
     */
    private fun filterAssets(query: String) {
        searchAdapter.setSearchText(query)
        val filteredAssets = ArrayList<WalletAsset>()
        if (TextUtils.isEmpty(query)) {
            findViewById<RecyclerView>(R.id.searchRecyclerView).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.searchRecyclerView).visibility = View.VISIBLE
            filteredAssets.clear()
            assets.forEach { asset ->
                val symbol = asset.symbol
                if (symbol.contains(query, ignoreCase = true)) {
                    filteredAssets.add(asset)
                }
            }
        }
        Collections.sort(filteredAssets, pinyinComparator)
        searchAdapter.setNewData(filteredAssets as List<Any>)
    }

    /**
     * Only forwards to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = super.onKeyDown(keyCode, event)

    /**
     * The lifecycle overrides wrap the superclass call with begin and end calls to the tracing
     * agent; their order around super is kept in each method.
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

    // Spacing between the cells of a three-column grid
    private class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * Nine dp, converted to pixels once when the decoration is created.
         */
        private val spacing = dpToPx(9)

        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Columns 1 and 2 get left spacing and every row after the first gets top spacing.
            // Position 4 is row 1, column 1, so it gets both; position 0 gets neither.
            if (position % 3 != 0) {
                outRect.left = spacing
            }
            if (position >= 3) {
                outRect.top = spacing
            }
        }
    }
}
