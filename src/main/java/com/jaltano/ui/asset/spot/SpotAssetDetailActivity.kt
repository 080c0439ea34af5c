/*
 * Shows the ledger of one spot asset account as a pull-to-refresh, paged list. onCreate restores
 * the Account from a JSON intent extra, then initViews builds the adapter and starts the first
 * load. getData replaces the list with the first page for the current dates and filter type, and
 * loadNextPage appends later pages using the token from the last response. Both share loading,
 * hasMore and mPageToken, so only one request runs at a time and paging stops once a blank token
 * comes back.
 */
package com.jaltano.ui.asset.spot

import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.jaltano.JaltanoApi
import com.jaltano.ResultCallback
import com.jaltano.JaltanoException
import com.jaltano.activity.BaseActivity
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.model.PageResult
import com.jaltano.model.SpotAssetDetail
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferLoadMoreView
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.loadDrawableSync
import com.jaltano.util.dpToPx
import com.jaltano.util.pickByTheme
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_spot_asset_detail.*
import one.big.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SpotAssetDetailActivity : BaseActivity() {
    /**
     * Built on first access, which initViews triggers; it reads account.asset.scale and binds to
     * rv_list, so it must not be touched before onCreate assigns account. Scrolling near the end
     * calls loadNextPage, and the empty view's button retries getData.
     */
    private val adapter: SpotAssetDetailAdapter by lazy {
        SpotAssetDetailAdapter(account.asset.scale).also {
            it.setHeaderAndEmpty(true)
            it.bindToRecyclerView(rv_list)
            it.disableLoadMoreIfNotFullPage()
            it.setLoadMoreView(TransferLoadMoreView())
            it.setOnLoadMoreListener({ loadNextPage() }, rv_list)
            val emptyView = EmptyView.Builder(this).apply {
                setIconId(R.drawable.ic_empty)
                setMessage(getString(R.string.str_have_no_data))
                setButtonClickListener { getData() }
            }.build()
            it.emptyView = emptyView
            val headerView = SpotDetailHeader(this, account)
            it.addHeaderView(headerView)
            it.setOnItemClickListener { _, _, position ->
                ActivityNavigator.openSpotAssetInformation(this, it.data[position])
            }
        }
    }

    /**
     * Token for the next page, written by each successful response and sent back by loadNextPage;
     * a blank value means there are no more pages.
     */
    private lateinit var mPageToken: String
    private var hasMore = true
    /**
     * True from subscribe until either request finishes; both loaders return early while it is
     * set, so a refresh or filter change never overlaps a page load.
     */
    private var loading = false

    private var startDate: String? = null
    private var endDate: String? = null
    private var filterType = "ALL" //Deposit Withdraw Type

    private lateinit var account: Account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spot_asset_detail)
        // Any exception while reading or parsing the extra shows a retry toast and closes the
        // screen before views are set up, so account is assigned whenever initViews runs.
        try {
            val json = intent.getStringExtraOrEmpty("asset_pair_json")
            account = Gson().fromJson(json, Account::class.java)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.common_try_again, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        initViews()
        initListeners()
    }

    private fun initViews() {
        sr_refresh.setOnRefreshListener { getData() }
        // The asset logo is loaded synchronously, so it is fetched off the main thread
        doAsync {
            val logo = loadDrawableSync(tvAsset.context, pickByTheme(account.asset.logo.defaultLogo, account.asset.logo.whiteLogo))
            uiThread {
                tvAsset.setDrawable(0, logo, 18.dpToPx(), 18.dpToPx())
            }
        }
        tvAsset.text = "${account.asset.symbol} ${getString(R.string.asset_detail)}"
        adapter.let {
            rv_list.layoutManager = LinearLayoutManager(this)
            rv_list.addItemDecoration(createDividerDecoration(this))
        }
        // Posted to the refresh view's queue so the first load starts after onCreate has returned.
        sr_refresh.post {
            getData()
        }
    }

    private fun initListeners() {
        iv_back.setOnClickListener { finish() }
        tv_transfer.setOnClickListener { TransferHelper.openTransfer(this, TransferType.XN, account.asset.symbol, "", whereFrom = "wallet") }
    }

    /**
     * Stores the new filter even when getData returns early because a request is running; the
     * stored values are then used by the next refresh.
     */
    fun setFilter(startDate: String?, endDate: String?, filterType: String) {
        this.startDate = startDate
        this.endDate = endDate
        this.filterType = filterType
        getData()
    }

    private fun getData() {
        if (loading) {
            return
        }

        // Wraps the callback API in an Observable; firstOrError turns the first result or failure
        // into a single outcome, and the isDisposed checks drop results that arrive after the
        // subscription was disposed.
        addDisposable(Observable.create<PageResult<List<SpotAssetDetail>>> { emitter ->
            JaltanoApi.getInstance().getSpotAccountDetails(account.asset.uuid, startDate, endDate, filterType, null, 20, object : ResultCallback<PageResult<List<SpotAssetDetail>>> {
                override fun onSuccess(data: PageResult<List<SpotAssetDetail>>) {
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
        }
            .firstOrError().toObservableOnMain()
            .doOnSubscribe {
                loading = true
                if (!sr_refresh.isRefreshing) {
                    sr_refresh.isRefreshing = true
                }
            }
            .doFinally {
                loading = false
                sr_refresh.isRefreshing = false
            }
            .subscribe({
                adapter.setNewData(it.data)
                mPageToken = it.pageToken
                // A blank token, such as "", ends paging; passing true to loadMoreEnd hides the
                // load-more footer when the first page is already the last.
                hasMore = mPageToken.isNotBlank()
                if (!hasMore) {
                    adapter.loadMoreEnd(true)
                }
            }, {
                // An error that the token-expiry handler takes care of is not also shown as a
                // toast.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this@SpotAssetDetailActivity, "")
                }
            }))
    }

    private fun loadNextPage() {
        if (loading || !hasMore) {
            return
        }
        addDisposable(Observable.create<PageResult<List<SpotAssetDetail>>> { emitter ->
            JaltanoApi.getInstance().getSpotAccountDetails(account.asset.uuid, startDate, endDate, filterType, mPageToken, 20, object : ResultCallback<PageResult<List<SpotAssetDetail>>> {
                override fun onSuccess(data: PageResult<List<SpotAssetDetail>>) {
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
        }
            .firstOrError().toObservableOnMain()
            .doOnSubscribe {
                loading = true
                // Pull-to-refresh is disabled while a page is appended, so a swipe cannot start a
                // refresh mid-page.
                sr_refresh.isEnabled = false
            }
            .doFinally {
                loading = false
                sr_refresh.isEnabled = true
            }
            .subscribe({
                adapter.addData(it.data)
                mPageToken = it.pageToken
                hasMore = mPageToken.isNotBlank()
                if (!hasMore) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, {
                // Marks the load-more footer as failed; mPageToken is left unchanged, so the next
                // attempt asks for the same page.
                adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this@SpotAssetDetailActivity, "")
                }
            }))
    }
}
