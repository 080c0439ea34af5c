/*
 * Shows the whitelisted withdrawal addresses for one asset. The user can pick one to hand back to
 * the caller, delete one after confirming, or open an add page. onCreate reads the asset, title,
 * gateway and any preselected address from the launching intent, wires the list, the
 * pull-to-refresh header and the buttons, then posts the first loadAddresses call. Loading and
 * deleting run blocking JaltanoApi calls on the io scheduler and deliver results on the main
 * thread, where they update the adapter and stop the refresh spinner. The chosen address lives in
 * selectedAddress and is put into the result intent by finish, so every path that finishes the
 * activity reports it.
 */
package com.jaltano.ui.withdraw

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.WhitelistAddress
import com.jaltano.model.WhitelistWithAsset
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.dpToPx
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable

class WithdrawWhitelistAddressActivity : BaseActivity() {
    /**
     * Created in onCreate before the first load is posted; loadAddresses, showAddresses and the
     * click helpers all read it, so it must be initialized before any of them run.
     */
    private lateinit var adapter: WhitelistAdapter
    /**
     * Optional title from the intent; when non-blank it replaces the asset symbol in the header,
     * and each row derives its name from the text after the title's first dash.
     */
    private var title: String? = null
    /**
     * Passed to the whitelist query and forwarded unchanged to the add page; may be null.
     */
    private var gatewayName: String? = null
    private lateinit var assetUuid: String
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Address handed back to the caller: seeded from the intent, replaced on a row tap, cleared
     * when that same address is deleted, and returned by finish only when non-null.
     */
    private var selectedAddress: WhitelistAddress? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_whitelist_address)
        loadingDialog = LoadingDialog(this)
        assetUuid = intent.getStringExtraOrEmpty("asset_uuid")
        val assetSymbol = intent.getStringExtraOrEmpty("asset_symbol")
        var memoRequire = intent.getBooleanExtra("memo_require", false)
        // A non-null extra must be a WhitelistAddress, or the cast throws.
        selectedAddress = if (intent.getSerializableExtra("selected_address") == null) {
            null
        } else {
            intent.getSerializableExtra("selected_address") as WhitelistAddress
        }
        title = intent.getStringExtra("title")
        gatewayName = intent.getStringExtra("gateway_name")
        val ivClose: ImageView = findViewById(R.id.ivClose)
        ivClose.setImageDrawable(
            AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white)
        )
        ivClose.setOnClickListener { closeActivity(this, it) }
        val tvAddress: TextView = findViewById(R.id.tvAddress)
        // A null or blank title falls back to the asset symbol, so the header reads the symbol
        // followed by the whitelist label.
        tvAddress.text = if (getTitle(this).isNullOrBlank()) {
            assetSymbol + " " + this.getString(R.string.wl_whitelist_label)
        } else {
            getTitle(this) + " " + this.getString(R.string.wl_whitelist_label)
        }
        findViewById<TextView>(R.id.btnAddWhiteAddress).setOnClickListener {
            openAddAddress(this, assetSymbol, memoRequire, it)
        }
        findViewById<SlideRecyclerView>(R.id.address_list).layoutManager = LinearLayoutManager(this)
        findViewById<SlideRecyclerView>(R.id.address_list).addItemDecoration(SpaceItemDecoration())
        adapter = WhitelistAdapter(R.layout.row_withdraw_whitelist_address, assetSymbol)
        // Sets this adapter on the list and keeps a reference to it.
        adapter.bindToRecyclerView(findViewById<SlideRecyclerView>(R.id.address_list))
        // The empty-state icon follows the current theme; this view stands in for the rows
        // whenever a load returns no addresses.
        val emptyView: EmptyView.Builder = EmptyView.Builder(this).apply {
            if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                setIconId(R.drawable.ic_empty_purple)
            } else {
                setIconId(R.drawable.ic_empty)
            }
            setMessage(this@WithdrawWhitelistAddressActivity.getString(R.string.wl_list_empty))
        }
        adapter.setEmptyView(emptyView.build())
        // Marks the caller's current choice in the adapter before the first load arrives.
        if (selectedAddress != null) {
            selectedAddress?.id?.let { adapter.setSelectedId(it) }
        }
        adapter.setOnItemClickListener { adapter, view, position ->
            onAddressSelected(this, adapter, view, position)
        }
        // Child clicks arrive only for views registered with addOnClickListener in convertItem,
        // which is the delete button.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            onAddressDeleteClick(
                this,
                adapter,
                view,
                position
            )
        }
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setHeaderView(
            LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false)
        )
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setTargetScrollWithLayout(true)
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnPullRefreshListener(object :
            SuperSwipeRefreshLayout.OnPullRefreshListener {
            // Swaps the drag animation for the refreshing animation and icon, then reloads;
            // showAddresses or handleLoadError later stops the spinner.
            override fun onRefresh() {
                findViewById<LottieAnimationView>(R.id.animSwipe).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivSwipe).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.lottieSwipe).visibility = View.GONE
                reloadList(this@WithdrawWhitelistAddressActivity)
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps drag distance to a Lottie frame at one frame per 5 units, offset by 10:
                    // a distance of 100 gives 100 / 5 - 10 = 10.
                    val bf = distance / 5
                    findViewById<LottieAnimationView>(R.id.lottieSwipe).frame =
                        bf - (5 * 2)
                }
            }

            // Restores the drag animation and hides the refreshing views whatever value is passed.
            override fun onPullEnable(enable: Boolean) {
                findViewById<LottieAnimationView>(R.id.animSwipe).visibility = View.GONE
                findViewById<ImageView>(R.id.ivSwipe).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.lottieSwipe).visibility = View.VISIBLE
            }
        })

        // Execute refresh on start.
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // Posting runs the first load after onCreate returns; the spinner, switched on just above,
        // shows meanwhile.
        findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).post { loadAddresses() }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Static helpers that take the activity explicitly; being nested in the class, they can read
     * and write its private fields.
     */
    companion object {

        private fun reloadList(withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity) {
            withdrawWhitelistAddressActivity.loadAddresses()
        }

        private fun getTitle(withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity): String? {
            return withdrawWhitelistAddressActivity.title
        }

        private fun closeActivity(withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity, view: View) {
            withdrawWhitelistAddressActivity.finish()
        }

        private fun openAddAddress(
            withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity,
            assetSymbol: String,
            memoRequire: Boolean,
            view: View
        ) {
            // Registered through addDisposable so the request's subscription is tracked by the
            // activity.
            withdrawWhitelistAddressActivity.addDisposable(
                AccountActions.fetchRecords(CreateSendVerificationCodeInput.VerificationCodeType.add_white_address).subscribeOn(
                    Schedulers.io()
                ).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                    withdrawWhitelistAddressActivity.loadingDialog.show()
                    // Cancelling the loading dialog disposes the pending request, so no add page
                    // opens; doFinally dismisses the dialog after success, error or disposal.
                    withdrawWhitelistAddressActivity.loadingDialog.setOnCancelListener { dialogInterface ->
                        if (!it.isDisposed) {
                            it.dispose()
                        }
                    }
                }.doFinally { withdrawWhitelistAddressActivity.loadingDialog.dismiss() }.subscribe({
                    val result = it
                    // The emitted list becomes the add page's two_factor extra.
                    openAddAddressPage(withdrawWhitelistAddressActivity, assetSymbol, memoRequire, result)
                }, {
                    handleError(withdrawWhitelistAddressActivity, it)
                })
            )
        }

        private fun handleError(withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity, error: Throwable) {
            // The token-expiry handler sees the error first; a toast appears only when it returns
            // false.
            if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                ErrorToaster.showError(error, withdrawWhitelistAddressActivity, null)
            }
        }

        private fun openAddAddressPage(
            withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity,
            assetSymbol: String,
            memoRequire: Boolean,
            twoFactor: List<*>
        ) {
            // Carries every input the add page needs; title and gateway_name may be null.
            val pairs: Array<Pair<String, Any?>> = arrayOf(
                "two_factor" to twoFactor,
                "asset_uuid" to withdrawWhitelistAddressActivity.assetUuid,
                "asset_symbol" to assetSymbol,
                "memo_require" to memoRequire,
                "title" to withdrawWhitelistAddressActivity.title,
                "gateway_name" to withdrawWhitelistAddressActivity.gatewayName
            )
            // Request code 105 must match the check in onActivityResult, which reloads the list
            // when the add page returns RESULT_OK.
            withdrawWhitelistAddressActivity.startActivityForResult<WithdrawWhitelistAddActivity>(
                105,
                *pairs
            )
        }

        private fun onAddressSelected(
            withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity,
            adapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Reads through the activity's own adapter, not the callback argument; the item at
            // that position must be a WhitelistAddress.
            val address = withdrawWhitelistAddressActivity.adapter.data[position] as WhitelistAddress
            withdrawWhitelistAddressActivity.adapter.setSelectedId(address.id)
            withdrawWhitelistAddressActivity.selectedAddress = address
            // Finishing at once makes the override of finish return the tapped address to the
            // caller.
            withdrawWhitelistAddressActivity.finish()
        }

        private fun onAddressDeleteClick(
            withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity,
            adapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Only the delete button acts. deleteAddress just opens the confirmation dialog, so
            // the swiped row slides shut before the user answers.
            if (view.id == R.id.delete) {
                val address = withdrawWhitelistAddressActivity.adapter.data[position] as WhitelistAddress
                withdrawWhitelistAddressActivity.deleteAddress(address)

                withdrawWhitelistAddressActivity.findViewById<SlideRecyclerView>(R.id.address_list).resetSlide()
            }
        }
    }

    private fun loadAddresses() {
        // The blocking API call runs on the io scheduler; an exception thrown inside create
        // reaches the error callback.
        addDisposable(Observable.create<Any> {
            val withdraws: List<WhitelistWithAsset> =
                JaltanoApi.getInstance().getWhitelistWithAssets(assetUuid, gatewayName)

            // Skips emitting when the subscription was disposed while the call was blocking.
            if (!it.isDisposed) {
                // Only the first asset group's addresses are shown; an empty response yields an
                // empty list, which clears the rows.
                val result = if (withdraws.isNotEmpty()) {
                    withdraws[0].addresses
                } else {
                    emptyList<WhitelistAddress>()
                }
                it.onNext(result)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The stream is typed as Any, so the list is cast back here on the main thread.
                val addresses = it as List<WhitelistAddress>
                showAddresses(this, addresses)
            }, { error ->
                handleLoadError(this, error)
            }))
    }

    private fun showAddresses(withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity, addresses: List<WhitelistAddress>) {
        withdrawWhitelistAddressActivity.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        // Copies into a mutable list of Any? to match the adapter's item type and replaces all
        // rows.
        withdrawWhitelistAddressActivity.adapter.setNewData(addresses.toMutableList<Any?>())
    }

    private fun handleLoadError(withdrawWhitelistAddressActivity: WithdrawWhitelistAddressActivity, error: Throwable) {
        // The spinner stops before error handling, so a failed load never leaves it running.
        withdrawWhitelistAddressActivity.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, withdrawWhitelistAddressActivity, null)
        }
    }

    private fun deleteAddress(address: WhitelistAddress) {
        CommonDialog.Builder(this)
            .setCustomViewRes(R.layout.view_whitelist_delete)
            .setCancelButton(getString(R.string.str_cancel), null)
            .setConfirmButton(
                getString(R.string.str_confirm)
            ) {
                // Shown before the request and dismissed by both callbacks; this flow sets no
                // cancel listener on it.
                loadingDialog.show()
                addDisposable(Observable.create<Any> {
                    val whiteAddress: WhitelistAddress =
                        JaltanoApi.getInstance().deleteWhitelistAddress(address.id)
                    if (!it.isDisposed) {
                        it.onNext(whiteAddress)
                    }
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        loadingDialog.dismiss()
                        // Unselect address if a selected address is deleted.
                        if (selectedAddress != null && address.id == selectedAddress!!.id) {
                            selectedAddress = null
                        }
                        // Reloads from the server instead of removing the row locally.
                        loadAddresses()
                    }, { error ->
                        loadingDialog.dismiss()
                        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                            ErrorToaster.showError(error, this, "")
                        }
                    }))
            }
            .build()
            .show()
    }

    override fun finish() {
        // With no selection no result is set, so the caller gets Android's default canceled result
        // without data.
        if (selectedAddress != null) {
            val intent = Intent().apply {
                // The caller reads the address back under the same key used on input;
                // WhitelistAddress must be Serializable for this cast.
                putExtra("selected_address", selectedAddress as Serializable)
            }
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            // Skips the reload while one is already running, so two loads never overlap.
            if (!findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                loadAddresses()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) =
        super.onKeyDown(keyCode, event)

    /**
     * Each lifecycle override brackets its super call with tracing hooks keyed by the class name.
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

    /**
     * Items are held as Any? and cast per row, so the data list must contain only WhitelistAddress
     * objects.
     */
    private inner class WhitelistAdapter(
        layoutResId: Int, private val assetSymbol: String
    ) : BaseAdapter<Any?, BaseViewHolder>(layoutResId) {
        /**
         * Id of the selected address; starts empty and changes only through setSelectedId.
         */
        private var addressId: String = ""

        override fun convert(helper: BaseViewHolder, item: Any?) {
            convertItem(helper, item as WhitelistAddress)
        }

        fun setSelectedId(id: String) {
            addressId = id
            // Rebinds every row after the selection changes.
            notifyDataSetChanged()
        }

        private fun convertItem(helper: BaseViewHolder, item: WhitelistAddress) {
            helper.setText(R.id.address, getString(R.string.wl_address) + "：" + item.address)

            val memoView = helper.getView<TextView>(R.id.memo)
            // A null or blank memo hides the memo row; otherwise it is shown with a prefix.
            if (item.memo.isNullOrBlank()) {
                memoView.visibility = View.GONE
            } else {
                memoView.text = "Memo: " + item.memo
                memoView.visibility = View.VISIBLE
            }

            // Without a page title the asset symbol is shown, otherwise the part of the title after "-".
            val pageTitle = getTitle(this@WithdrawWhitelistAddressActivity)
            // Without a dash indexOf returns -1, so the whole title is used; for a title A-B the
            // name is B.
            helper.setText(
                R.id.name, if (pageTitle == null) {
                    assetSymbol
                } else {
                    pageTitle.substring(
                        pageTitle.indexOf("-") + 1, pageTitle.length
                    )
                }
            )
            helper.setText(R.id.tag, item.tag)
            // Registers the delete button so its clicks reach onAddressDeleteClick through the
            // child click listener.
            helper.addOnClickListener(R.id.delete)
        }
    }

    private inner class SpaceItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * Converted once, when the decoration is created.
         */
        private val spacing = dpToPx(8)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Gives each row 8 dp on the left, right and bottom and none on top.
            outRect.set(spacing, 0, spacing, spacing)
        }
    }
}
