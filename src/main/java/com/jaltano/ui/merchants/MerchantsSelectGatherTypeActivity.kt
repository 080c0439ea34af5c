/*
 * Lets a merchant pick up to four enabled payment-collection accounts and returns the choice to
 * the screen that opened this one. The pre-selection comes from the "payment" intent extra. Each
 * '%'-separated entry in it ends in an account id after its last '-'. Those ids are matched
 * against accounts fetched on a background thread, which become list rows. Toggling a row's switch
 * adds or removes its position in selectedPositions, and each row mirrors this through its item's
 * select flag. When the screen finishes, the selected rows are joined back into the same
 * "methodId-id%..." form and set as the result, together with the full fetched list.
 */
package com.jaltano.ui.merchants

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.GatherItem
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCGather
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.groupByFour
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.view.EmptyView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_merchants_select_gather_type.*
import one.big.R

class MerchantsSelectGatherTypeActivity : BaseActivity() {

    private var loadingDialog: LoadingDialog? = null
    private lateinit var adapter: GatherTypeAdapter
    private var loading: Boolean = false
    /**
     * Positions into the adapter's data, holding at most four entries. Their order is the order of
     * the joined result string, so rows toggled on later come later.
     */
    private val selectedPositions = java.util.ArrayList<Int>()
    /**
     * Holds the raw extra as received. setPaymentResult overwrites it with the current selection
     * before returning it.
     */
    private var payment = ""
    /**
     * Keeps the unfiltered fetched list, including accounts that are off. This full list is what
     * goes back as "paymentList".
     */
    private var gatherList: List<IOTCGather> = ArrayList()
    /**
     * Account ids parsed from the incoming extra. toData uses them to preselect rows on every
     * load, not only the first.
     */
    private val paymentKeys: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) { NBSTraceEngine.startTracing(javaClass.name);super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchants_select_gather_type)

        loadingDialog = LoadingDialog(this).also { dialog ->
            dialog.setCanceledOnTouchOutside(false)
        }
        val intent = intent
        payment = intent.getStringExtraOrEmpty("payment")
        if (payment.isNotBlank()) {
            // For example, "3-17%5-42" splits into "3-17" and "5-42", and the last '-' piece of
            // each gives the keys "17" and "42". A blank extra skips parsing, so no row starts
            // selected.
            val paymentList = payment.split("%")
            for (paymentInfo in paymentList) {
                val payInfo = paymentInfo.split("-")
                paymentKeys.add(payInfo.last())
            }
        }

        val drawable = AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white)
        imgBack.setImageDrawable(drawable)
        imgBack.setOnClickListener { onBackClicked(it) }

        swipeRefreshLayout.apply {
            setHeaderView(LayoutInflater.from(this@MerchantsSelectGatherTypeActivity).inflate(R.layout.view_swipe_refresh, null, false))
            setTargetScrollWithLayout(true)
            setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    lavLoading.visibility = View.VISIBLE
                    ivTopIcon.visibility = View.VISIBLE
                    lavAnim.visibility = View.GONE
                    retryLoad()
                }

                override fun onPullDistance(progress: Int) {
                    if (progress >= 0) {
                        // Maps pull distance to an animation frame. A progress of 100 gives frame
                        // 10 and 50 gives frame 0, while anything below 50 gives a negative frame.
                        val frame = progress / 5 - 10
                        lavAnim.frame = frame
                    }
                }

                override fun onPullEnable(needRefresh: Boolean) {
                    lavLoading.visibility = View.GONE
                    ivTopIcon.visibility = View.GONE
                    lavAnim.visibility = View.VISIBLE
                }

            })
        }

        adapter = GatherTypeAdapter().apply {
            bindToRecyclerView(rvGatherTypes)

            val emptyView = EmptyView.Builder(this@MerchantsSelectGatherTypeActivity).apply {
                if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                    setIconId(R.drawable.ic_empty_purple)
                } else {
                    setIconId(R.drawable.ic_empty)
                }
                setMessage(getString(R.string.str_have_no_data))
                setButtonClickListener { retryLoad() }
            }.build()

            setEmptyView(emptyView)
        }
        rvGatherTypes.layoutManager = LinearLayoutManager(this)
        // The switch is registered as a clickable child in bindItem, so its taps arrive here. By
        // then the switch has already toggled, so isChecked holds the new state.
        adapter.setOnItemChildClickListener { quickAdapter, view, position ->
            if (view.id == R.id.switchGatherType) {
                // Turning off a selected row drops its position and clears the item's flag.
                // Returning early keeps the branch below from running.
                if (selectedPositions.contains(position) && !(view.findViewById<Switch>(R.id.switchGatherType)).isChecked) {
                    selectedPositions.remove(position)
                    (quickAdapter.data[position] as GatherItem).setSelect(false)
                    return@setOnItemChildClickListener
                }
                if (!selectedPositions.contains(position)) {
                    if ((view.findViewById<Switch>(R.id.switchGatherType)).isChecked) {
                        // Turning on a fifth row is refused. The switch is flipped back and a
                        // message is shown, so the model and selectedPositions stay unchanged.
                        if (selectedPositions.size < 4) {
                            val blockDepth = quickAdapter.data[position]
                            (blockDepth as GatherItem).setSelect((view.findViewById<Switch>(R.id.switchGatherType)).isChecked)
                            selectedPositions.add(position)
                        } else {
                            (view.findViewById<Switch>(R.id.switchGatherType)).isChecked = false
                            showSuccessMessage(getString(R.string.otc_merchants_select_four_gather_type), Toast.LENGTH_LONG)
                        }
                    }
                }
            }
        }
        // Deferring with post lets the refresh header be shown on a laid-out view. It also lets
        // onCreate finish first.
        swipeRefreshLayout.post { loadInitialData() }
    NBSAppInstrumentation.activityCreateEndIns();}

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun retryLoad() {
        loadInitialData()
    }

    private fun loadInitialData() {
        // This guard drops a pull-to-refresh or empty-view retry while a fetch is running. The
        // flag is set on subscribe and cleared in doFinally, on success and on error alike.
        if (loading) {
            return
        }
        addDisposable(Observable.create<Any> { emitter ->
            val paymentAccounts = JaltanoApi.getInstance().getPaymentAccounts()
            if (!emitter.isDisposed) {
                emitter.onNext(paymentAccounts)
            }
        }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loading = true
                    if (!swipeRefreshLayout.isRefreshing()) {
                        this.swipeRefreshLayout.setRefreshing(true)
                    }
                }.doFinally {
                    swipeRefreshLayout.setRefreshing(false)
                    loading = false
                }
                .subscribe({ ads ->
                    (ads as List<IOTCGather>).let { gather ->
                        gatherList = gather
                        // Replacing the data rebuilds selectedPositions through toData. Any
                        // toggles made before a reload are therefore lost, and the selection
                        // returns to what the intent extra gave.
                        adapter.setNewData(gather.toData())
                    }
                }, { t ->
                    t.printStackTrace()
                    // A token-expiry error is left to the handler. Any other error is shown as a
                    // message.
                    if (!TokenExpiryHandler.handleTokenExpiry(t)) {
                        ErrorToaster.showError(t, this, "")
                    }
                }))
    }

    private fun List<IOTCGather>.toData(): List<GatherItem> {
        val payments: ArrayList<GatherItem> = ArrayList()
        // Clearing first keeps positions from an earlier list from pointing at rows in the new
        // one.
        selectedPositions.clear()
        // Only accounts that are on become rows. The index here is the position in this filtered
        // list, which is the same as the adapter position. For example, if accounts A(off), B(on,
        // id in keys) and C(on) arrive, B becomes row 0 and position 0 is selected.
        this.filter {
            it.isOn
        }.mapIndexed { index, otcGather ->
            payments.add(GatherItem(
                    otcGather.id,
                    otcGather.paymentMethodId,
                    otcGather.accountId,
                    otcGather.isDefault,
                    otcGather.isOn,
                    otcGather.bank,
                    otcGather.bankExt,
                    otcGather.accountName,
                    otcGather.picture,
                    paymentKeys.contains(otcGather.id),
                    otcGather.taxNum
            ))
            if (paymentKeys.contains(otcGather.id))
            {
                selectedPositions.add(index)
            }
        }
        return payments
    }

    /**
     * Defers to the default handling, which for the back key ends in finish and so also sets the
     * result.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    // Joins the selected entries as "methodId-id" separated by '%' and sets them as the activity result.
    private fun setPaymentResult() {
        // Clearing first makes the loop below build the string from scratch. Otherwise the old
        // extra would be prefixed to the new one.
        if (payment.length > 0) {
            payment = ""
        }
        // Entries are joined with '%' and none is added after the last one. For example, positions
        // [2, 0], where row 2 has method 1 and id "7" and row 0 has method 3 and id "9", give
        // "1-7%3-9". An empty selection gives "".
        selectedPositions.forEachIndexed { index, it ->
            payment += if (index < selectedPositions.size - 1) {
                "${(adapter.data[it] as GatherItem).paymentMethodId}-${(adapter.data[it] as GatherItem).id}%"
            } else {
                "${(adapter.data[it] as GatherItem).paymentMethodId}-${(adapter.data[it] as GatherItem).id}"
            }
        }
        val intent = Intent()
        intent.putExtra("payment", payment)
        intent.putExtra("paymentList", gatherList as Serializable)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Overriding finish means the back arrow, the back key and any other finish call all return
     * RESULT_OK with the current selection.
     */
    override fun finish() {
        setPaymentResult()
        super.finish()
    }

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

    /**
     * Each row is bound from a GatherItem. The list's only click target is the switch, whose
     * events the activity handles.
     */
    private class GatherTypeAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_merchants_select_gather_type) {

        override fun convert(helper: BaseViewHolder, item: Any) {
            bindItem(helper, item as GatherItem)
        }

        private fun bindItem(helper: BaseViewHolder, item: GatherItem) {
            with(item) {
                // The activity only passes in accounts that are on. If this is false, the row is
                // left as inflated, with no switch state and no click listener.
                if (on) {
                    // The label and icon follow the payment method. Bank numbers are split into
                    // groups of four, Alipay and WeChat show the account id, and PIX shows the tax
                    // number. Any other method leaves these views unchanged.
                    when (paymentMethodId) {
                        Constants.OTCPaymentType.BANK.value -> {
                            helper.setImageResource(R.id.gatherTypeIma, R.drawable.ic_payment_bank)
                            helper.setText(R.id.gatherTypeTv, R.string.otc_trade_pay_bank)
                            helper.setText(R.id.gatherTypeNum, accountId.groupByFour())
                        }
                        Constants.OTCPaymentType.ALIPAY.value -> {
                            helper.setImageResource(R.id.gatherTypeIma, R.drawable.ic_payment_alipay)
                            helper.setText(R.id.gatherTypeTv, R.string.otc_trade_pay_alipay)
                            helper.setText(R.id.gatherTypeNum, accountId)
                        }
                        Constants.OTCPaymentType.WECHAT.value -> {
                            helper.setImageResource(R.id.gatherTypeIma, R.drawable.ic_payment_wechat)
                            helper.setText(R.id.gatherTypeTv, R.string.wechat)
                            helper.setText(R.id.gatherTypeNum, accountId)
                        }
                        Constants.OTCPaymentType.PIX.value -> {
                            helper.setImageResource(R.id.gatherTypeIma, R.drawable.ic_gather_pix)
                            helper.setText(R.id.gatherTypeTv, R.string.otc_gather_payment_pix)
                            helper.setText(R.id.gatherTypeNum, taxNum)
                        }
                        else -> {
                        }
                    }
                    // The switch is restored from the item's flag on every bind. The click handler
                    // keeps that flag in step, so a scrolled-back row shows its real state.
                    helper.getView<Switch>(R.id.switchGatherType).isChecked = isSelect
                    helper.addOnClickListener(R.id.switchGatherType)
                }
            }
        }
    }
}
