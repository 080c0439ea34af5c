/*
 * Shows the user's OTC accounts as swipeable pages, one tab per asset, and opens a history screen
 * for them. onCreate wires the pager, both tab layouts and the buttons, then calls loadAccounts.
 * loadAccounts fetches OTC balances and exchange accounts on an IO thread, pairs them by asset,
 * and hands the result to showAccounts on the main thread. pageIndex is shared state:
 * TransferAccountPageListener writes it on each page selection, and loadAccounts reads it so that
 * a reload stays on the current page. accountList stays null until the first load succeeds, and
 * the history button does nothing before then.
 */
package com.jaltano.ui.transfer

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.IOTCAccount
import com.jaltano.otc.OTCAccount
import com.jaltano.ui.OTCCoinTabView
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.internals.AnkoInternals
import io.reactivex.disposables.Disposable

class TransferAccountActivity : BaseActivity() {
    /**
     * Last selected page, written through setPageIndex by the page listener; used whenever a
     * reload does not restore the page by asset name.
     */
    private var pageIndex = 0
    private var accountList: List<IOTCAccount>? = null

    private lateinit var loadingDialog: LoadingDialog

    /**
     * Asset to open first, taken from the launching intent; blank means start at pageIndex.
     */
    private var assetName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_account)
        assetName = intent.getStringExtraOrEmpty("asset_name")
        // Touching outside does not close the dialog; only a cancel does, and a cancel disposes
        // the running load.
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }

        findViewById<ImageView>(ViewIds.back).setOnClickListener { onBackClicked(it) }
        findViewById<TextView>(ViewIds.history).setOnClickListener { openHistoryOnClick(it) }
        // The listener moves the indicator tab layout and records the page index, while the
        // TabLayout set up on the next line takes its tabs from the pager's adapter.
        findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(
            TransferAccountPageListener(this, findViewById(ViewIds.indicatorTabLayout))
        )
        findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(findViewById(ViewIds.viewPager))
        // true lets the first load jump to the page of the intent's asset.
        loadAccounts(true)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun openHistoryOnClick(view: View) {
        // Skipped until the accounts have loaded; the history screen receives the same list and
        // opens on the page shown now.
        accountList?.also {
            AnkoInternals.internalStartActivity(
                this,
                TransferHistoryActivity::class.java,
                arrayOf(
                    "account_list" to it,
                    "index" to findViewById<ViewPager>(ViewIds.viewPager).currentItem
                )
            )
        }
    }

    /**
     * Reloads the accounts and rebuilds the pager; restoreIndex selects the page by assetName, and
     * callback runs only after a successful reload, when the pages have already been replaced.
     */
    fun loadAccounts(
        restoreIndex: Boolean = false,
        callback: ((TransferAccountActivity) -> Unit)? = null
    ) {
        addDisposable(Single
            .create(SingleOnSubscribe<List<OTCAccount>> { emitter ->
                val balances = JaltanoApi.getInstance().otcAccounts
                // Exchange accounts are requested only for the assets that have an OTC balance.
                val assets = balances.map { it.asset.uuid }
                val markets = JaltanoApi.getInstance().getAccounts(assets.toTypedArray())
                // Pair each OTC account with the exchange account of the same asset
                val accounts = balances
                    .mapNotNull { balance ->
                        val market = markets.firstOrNull {
                            it.asset.uuid == balance.asset.uuid
                        } ?: return@mapNotNull null
                        // Both available amounts are balance minus locked; for example, balance
                        // 10.5 and locked 2 give "8.5", and toPlainString keeps the text free of
                        // exponent notation.
                        return@mapNotNull OTCAccount(
                            balance.asset.uuid,
                            balance.asset.symbol,
                            "",
                            balance.asset.scale,
                            balance.balance.toBigDecimal().minus(balance.lockedBalance.toBigDecimal())
                                .toPlainString(),
                            balance.lockedBalance,
                            market.balance.toBigDecimal()
                                .minus(market.lockedBalance.toBigDecimal()).toPlainString(),
                            market.lockedBalance
                        )
                    }
                // No result is emitted once the load has been cancelled.
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(accounts)
                }
            }).toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> { disposable ->
                loadingDialog.show()
                // Cancelling the dialog disposes this subscription, so showAccounts is not
                // reached; doFinally then dismisses the dialog.
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            })
            .doFinally { loadingDialog.dismiss() }
            .subscribe(Consumer<List<OTCAccount>> {
                // indexOfFirst gives -1 when no account name matches assetName; ViewPager treats a
                // negative item as the first page.
                if (restoreIndex && !assetName.isBlank()) {
                    showAccounts(it, it.indexOfFirst { account -> account.name == assetName })
                } else {
                    showAccounts(it, pageIndex)
                }
                callback?.invoke(this)
            }, Consumer<Throwable> {
                // Token expiry is left to TokenExpiryHandler; any other error is shown as a toast.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, null)
                }
            }))
    }

    /**
     * Replacing the adapter makes the TabLayout, which was set up with this pager, rebuild one tab
     * per item, so getTabAt(i) exists for each index; each tab then gets a custom view showing the
     * account name.
     */
    private fun showAccounts(list: List<IOTCAccount>, index: Int) {
        accountList = list
        findViewById<ViewPager>(ViewIds.viewPager).adapter =
            TransferAccountPagerAdapter(list, supportFragmentManager)
        list.forEachIndexed { i, account ->
            val tab = findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(i)!!
            tab.customView = OTCCoinTabView(this).apply {
                setText(account.name)
            }
        }
        // Set after the adapter so that the index refers to the new pages.
        findViewById<ViewPager>(ViewIds.viewPager).currentItem = index
    }

    /**
     * Called by TransferAccountPageListener on each page selection.
     */
    internal fun setPageIndex(index: Int) {
        pageIndex = index
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The tracing calls bracket the superclass lifecycle callbacks here and in the overrides
     * below.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
