/*
 * Shows the user's payment accounts in a pull-to-refresh list, lets each one be switched on or
 * off, and opens an editor screen for adding or changing an account. Each server call runs as an
 * RxJava chain: the blocking JaltanoApi call runs on the io scheduler, the result is handled on
 * the main thread, and the chain is registered through addDisposable. The loadData method fills
 * GatherAdapter, and it runs on every onResume, on a pull, and from the empty view's button.
 * Toggling an account calls loadData again after the server accepts the change. The companion
 * openEditor gathers everything the editor screen needs before starting GatherTypeActivity.
 */
package com.jaltano.ui.gather

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.GatherAdapter
import com.jaltano.app.AppTheme
import com.jaltano.dialog.LoadingDialog
import com.jaltano.HttpStatusException
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.OtcPaymentAccount
import com.jaltano.otc.IOTCGather
import com.jaltano.JaltanoApi
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.view.EmptyView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import one.big.R

class GatheringActivity : BaseActivity() {
    /**
     * Shown only while an on/off request runs; cancelling it disposes that request.
     */
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var gatherAdapter: GatherAdapter
    /**
     * Set in doOnSubscribe and cleared in doFinally. While it is true, loadData returns at once,
     * so a pull, the empty-view button and onResume cannot start overlapping fetches.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gathering)

        // An outside touch cannot dismiss the dialog, but a cancel can still reach the listener
        // that setGatherEnabled attaches.
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        // The header is inflated with no parent, and the swipe layout hosts it. Its
        // refreshingAnimation, refreshingIcon and pullAnimation views are later looked up through
        // the activity's findViewById.
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
            .setHeaderView(LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false))
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setTargetScrollWithLayout(true)
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
            .setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {

            // Swaps the pull animation for the refreshing animation and icon, then fetches. If a
            // fetch is already running, loadData does nothing, and that fetch's doFinally ends the
            // refresh.
            override fun onRefresh() {
                findViewById<LottieAnimationView>(ViewIds.refreshingAnimation).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.refreshingIcon).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(ViewIds.pullAnimation).visibility = View.GONE
                loadData()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps the pull distance to an animation frame. For example, 100 gives 100 / 5
                    // - 10 = 10, 50 gives 0, and distances from 0 to 49 give values from -10 to
                    // -1.
                    findViewById<LottieAnimationView>(ViewIds.pullAnimation).frame = distance / 5 - 10
                }
            }

            // Restores the pull state whether enable is true or false.
            override fun onPullEnable(enable: Boolean) {
                findViewById<LottieAnimationView>(ViewIds.refreshingAnimation).visibility = View.GONE
                findViewById<ImageView>(ViewIds.refreshingIcon).visibility = View.GONE
                findViewById<LottieAnimationView>(ViewIds.pullAnimation).visibility = View.VISIBLE
            }
        })
        initView()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initView() {
        gatherAdapter = GatherAdapter()
        gatherAdapter.bindToRecyclerView(findViewById<RecyclerView>(ViewIds.gatherRecyclerView))

        // The empty-state icon follows the current theme, and the button retries the fetch.
        val emptyView = EmptyView.Builder(this).apply {
            if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
                setIconId(R.drawable.ic_empty_purple)
            } else {
                setIconId(R.drawable.ic_empty)
            }

            setMessage(getString(R.string.str_have_no_data))
            setButtonClickListener {
                loadData()
            }
        }.build()
        gatherAdapter.emptyView = emptyView
        findViewById<RecyclerView>(ViewIds.gatherRecyclerView).layoutManager = LinearLayoutManager(this)
        // Both actions read the tapped row's id from adapter data at the given position, cast to
        // IOTCGather.
        gatherAdapter.setOnItemChildClickListener { _, view, position ->
            val paymentMethodId = (gatherAdapter.data[position] as IOTCGather).id
            when (view.id) {
                R.id.edit_icon -> {
                    openGatherEditor(paymentMethodId, false)
                }
                R.id.fingerprint_login_switch_container -> {
                    // Sends the opposite of the row's current isOn. The row only changes after the
                    // server call succeeds and loadData fetches the list again.
                    if ((gatherAdapter.data[position] as IOTCGather).isOn) {
                        setGatherEnabled(paymentMethodId, false)
                    } else {
                        setGatherEnabled(paymentMethodId, true)
                    }
                }
            }
        }
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(ViewIds.backButton).setImageDrawable(
            AppUtils.themedIcon(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )
        findViewById<TextView>(ViewIds.addButton).setOnClickListener {
            // The empty id goes with isAdd = true, so openEditor never passes it to
            // getPaymentAccount.
            openGatherEditor("", true)
        }
    }

    private fun loadData() {
        if (!loading)
            addDisposable(
                Observable.create<List<OtcPaymentAccount>> { e ->
                    val data = JaltanoApi.getInstance().paymentAccounts
                    if (!e.isDisposed) e.onNext(data)
                }.firstElement().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        loading = true
                        // A pull has already turned refreshing on, so the guard only starts the
                        // spinner for fetches from onResume or the empty-view button.
                        if (!findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing)
                            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
                    }.doFinally {
                        // doFinally runs after success, error or disposal, so the spinner stops
                        // and loading resets in every case.
                        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
                        loading = false
                    }
                    .subscribe({ data ->
                        gatherAdapter.setNewData(data)
                    }, {
                        // The error is only shown when handleTokenExpiry has not already handled
                        // it, which it signals by returning true.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this, null)
                        }
                    }))
    }

    private fun setGatherEnabled(id: String, enabled: Boolean) {
        addDisposable(Observable.create<String> { e ->
            if (!enabled) {
                JaltanoApi.getInstance().disablePaymentAccount(id)
            } else
                JaltanoApi.getInstance().enablePaymentAccount(id)
            // The emitted string only signals that the call returned; the success handler ignores
            // it.
            if (!e.isDisposed) e.onNext("Success")
        }.firstElement().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                // Cancelling the dialog disposes the running request, and doFinally then dismisses
                // the dialog.
                loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
            }.doFinally {
                loadingDialog.dismiss()
            }
            .subscribe({
                // Fetches the list again so each row shows the state the server now holds.
                loadData()
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    when (it) {
                        is HttpStatusException -> {
                            // Three server error codes each get a fixed long message through
                            // showSuccessMessage, and any other code goes to ErrorToaster.
                            when (it.errorCode) {
                                40316 ->
                                    showSuccessMessage(
                                        getString(R.string.order_delete_error_code),
                                        Toast.LENGTH_LONG
                                    )
                                40317 ->
                                    showSuccessMessage(
                                        getString(R.string.str_otc_payment_delete_error_last_one),
                                        Toast.LENGTH_LONG
                                    )
                                400214 ->
                                    showSuccessMessage(
                                        getString(R.string.order_close_pay_method),
                                        Toast.LENGTH_LONG
                                    )
                                else -> ErrorToaster.showError(it, this@GatheringActivity, "")
                            }
                        }
                        else ->
                            ErrorToaster.showError(it, this@GatheringActivity, "")
                    }
                }
            })
        )
    }

    private fun openGatherEditor(id: String, isAdd: Boolean) {
        // Goes through the companion so any BaseActivity can start the same editor flow.
        openEditor(this, id, isAdd)
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Fetching on every resume covers both the first display and the return from
        // GatherTypeActivity.
        loadData()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Passes every key straight to the base class.
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        // These lifecycle overrides only wrap the base calls with tracing instrumentation.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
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

    companion object {
        /**
         * Uses its own LoadingDialog tied to the calling activity, so it does not rely on any
         * field of GatheringActivity. When editing, it also fetches the account itself and, for
         * some method ids, a local copy of its picture, all before the screen opens.
         */
        fun openEditor(activity: BaseActivity, id: String, isAdd: Boolean) {
            val loadingDialog = LoadingDialog(activity).apply {
                setCanceledOnTouchOutside(false)
            }
            activity.addDisposable(Observable.create<Any> { e ->
                // [0] real name, [1] verification list, [2] edited gather, [3] local picture path
                val result = arrayOfNulls<Any>(4)
                result[0] = JaltanoApi.getInstance().currentUser().name
                val list: List<*>
                // Editing asks for the modify_otc_payment verification methods, and adding asks
                // for add_otc_payment.
                if (!isAdd) {
                    list = JaltanoApi.getInstance().getVerificationMethods(
                        CreateSendVerificationCodeInput.VerificationCodeType.modify_otc_payment, null, null
                    )
                    val paymentTypeDetail = JaltanoApi.getInstance().getPaymentAccount(id)
                    result[2] = paymentTypeDetail
                    // Only methods other than 1 and 4 load a picture file. For example,
                    // paymentMethodId 2 stores a file path in result[3], while 1 leaves result[3]
                    // null.
                    if (paymentTypeDetail.paymentMethodId != 1 && paymentTypeDetail.paymentMethodId != 4) {
                        result[3] = AccountActions.loadImageFile(paymentTypeDetail.picture).absolutePath
                    }
                } else {
                    list = JaltanoApi.getInstance().getVerificationMethods(
                        CreateSendVerificationCodeInput.VerificationCodeType.add_otc_payment, null, null
                    )
                }
                result[1] = list
                // The array is emitted once, and firstElement passes it to the main thread.
                if (!e.isDisposed) e.onNext(result)
            }.firstElement().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }.doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({ data ->
                    val values = data as Array<Any>
                    val intent = Intent(activity, GatherTypeActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("realName", values[0] as String)
                    bundle.putSerializable("userSummary", values[1] as ArrayList<*>)
                    if (!isAdd) {
                        bundle.putSerializable("gather", values[2] as IOTCGather)
                        // Repeats the 1 and 4 check, so imagePath is only read when result[3] was
                        // filled.
                        if ((values[2] as IOTCGather).paymentMethodId != 1 && (values[2] as IOTCGather).paymentMethodId != 4) {
                            bundle.putString("imagePath", values[3] as String)
                        }
                    }
                    intent.putExtras(bundle)
                    activity.startActivity(intent)
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        if (it is HttpStatusException) {
                            // Only this one server code gets a custom message here; every other
                            // error goes to ErrorToaster.
                            if (it.errorCode == 40316) {
                                activity.showSuccessMessage(
                                    activity.getString(R.string.order_delete_error_code),
                                    Toast.LENGTH_LONG
                                )
                            } else {
                                ErrorToaster.showError(it, activity, "")
                            }
                        } else {
                            ErrorToaster.showError(it, activity, "")
                        }
                    }
                }))
        }
    }
}
