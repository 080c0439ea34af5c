/*
 * Shows where a pending login comes from and which account it is for, using the LoginDevice passed
 * as "scan_result", and sends the user's confirm or reject for that device's guid. Clicks are
 * throttled and then routed to submitDecision, which calls the server on the io scheduler and
 * handles the outcome on the main thread. A success, or any failure while rejecting, posts
 * ScanResultEvent and closes this page. A failed confirm shows an error instead. Error code 40403
 * also turns the page into a single re-scan button that only closes it.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.ScanResultEvent
import com.jaltano.dialog.LoadingDialog
import com.jaltano.model.LoginDevice
import com.jaltano.util.hide
import com.jaltano.util.isGone
import com.jaltano.util.isThrottled
import com.jaltano.util.postEvent
import com.jaltano.util.resolveThemeAttr
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R

/**
 * 扫描操作结果页面
 */
class ScanResultActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate. When the extra is missing, onCreate returns before the click listeners are
     * attached, so submitDecision never reads this uninitialized.
     */
    private lateinit var status: LoginDevice

    private val loadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_result)

        findViewById<ImageView>(ViewIds.scan_result_back).setOnClickListener {
            finish()
        }

        // as? yields null both for a missing extra and for one of another type. The run block then
        // finishes the page and returns early from onCreate, still ending the instrumentation
        // trace.
        status = intent.getSerializableExtra("scan_result") as? LoginDevice?: run {
            showSuccessMessageRes(R.string.common_try_again, 1)
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        findViewById<TextView>(ViewIds.scan_location).text = status.ipLocation + " " + status.ipAddress
        findViewById<TextView>(ViewIds.scan_account).text = AccountSessionManager.getInstance().displayName

        // For an unusual login, both the account line and the location line take the red color
        // from the theme attribute.
        if (status.isUnusual) {
            val colorRed = resolveThemeAttr(R.attr.b1_red)
            findViewById<TextView>(ViewIds.scan_account).setTextColor(colorRed)
            findViewById<TextView>(ViewIds.scan_location).setTextColor(colorRed)
        }

        findViewById<DittoTextView>(ViewIds.scan_decline).setOnClickListener(this)
        findViewById<DittoTextView>(ViewIds.scan_grant).setOnClickListener(this)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        // The key is the class's simple name, so the decline and grant clicks share one throttle.
        val throttleKey = javaClass.simpleName
        if (isThrottled(throttleKey)) {
            NBSActionInstrumentation.onClickEventExit()
            return
        }
        if (v == findViewById<DittoTextView>(ViewIds.scan_decline)) {
            submitDecision(false)
        } else if (v == findViewById<DittoTextView>(ViewIds.scan_grant)) {
            // Decline is hidden only by the 40403 branch. After that, grant acts as re-scan and
            // just closes the page, which returns to the scanner.
            if (findViewById<DittoTextView>(ViewIds.scan_decline).isGone) {
                finish()
                NBSActionInstrumentation.onClickEventExit()
                return
            }
            submitDecision(true)
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    private fun submitDecision(confirm: Boolean) {
        Observable.create<Any>(ObservableOnSubscribe { emitter ->
            val result = JaltanoApi.getInstance().sendLoginTicketAction(status.guid, if (confirm) "confirm" else "reject")
            if (!emitter.isDisposed) {
                emitter.onNext(result)
                emitter.onComplete()
            }
        }).hide().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (disposable.isDisposed.not()) disposable.dispose()
                    }
                }).doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe(Consumer<Any> {
                    postEvent(ScanResultEvent())
                    finish()
                }, Consumer<Throwable> { throwable ->
                    if (confirm.not()) {
                        postEvent(ScanResultEvent())
                        finish()
                    } else {
                        val statusException = throwable as? HttpStatusException
                        if (statusException != null) {
                            // For example, code 40403 maps to scan_error_time_out, code 40024 maps
                            // to scan_error_state, and anything else maps to scan_error_wrong.
                            val errorRes = when (statusException.errorCode) {
                                40024 -> R.string.scan_error_state
                                40403 -> R.string.scan_error_time_out
                                else -> R.string.scan_error_wrong
                            }
                            showErrorMessageRes(errorRes, 1)
                            // Only the time-out code rewrites the page. It hides decline, relabels
                            // grant as re-scan and shows the time-out tip.
                            if (statusException.errorCode == 40403) {
                                findViewById<DittoTextView>(ViewIds.scan_decline).hide()
                                findViewById<DittoTextView>(ViewIds.scan_grant).setText(R.string.scan_re_scan)
                                findViewById<TextView>(ViewIds.scan_error_tip).setText(R.string.scan_error_time_out)
                            }
                        }
                        // A non-HTTP failure shows its message only when it has one, and the page
                        // stays open for another try.
                        if (statusException == null) {
                            throwable.message?.let { showErrorMessage(it, 1) }
                        }
                    }
                })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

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
