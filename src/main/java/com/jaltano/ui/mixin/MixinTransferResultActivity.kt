/*
 * Shows the outcome of a Mixin transfer as a three-step timeline (request submitted, started,
 * done) and keeps it current while the screen is visible. onCreate takes the Transfer passed in
 * the intent and draws it once. onResume then polls the API every five seconds and redraws from
 * each fresh copy, and onPause stops the polling. All drawing goes through bindTransferResult,
 * which picks icons, texts and colours from the recipient id, state and direction, and uses
 * setProgressDotsColor for the dot rows between steps.
 */
package com.jaltano.ui.mixin

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.app.DomainHolder
import com.jaltano.model.Transfer
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.loadCoinIcon

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import one.big.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

class MixinTransferResultActivity : BaseActivity() {

    /**
     * Latest known copy of the transfer; it is replaced on each successful poll, so the error
     * handler in onResume redraws the most recent data.
     */
    private lateinit var mMixinTransferResult: Transfer

    /**
     * Handle on the five-second polling timer; it is kept so onResume and onPause can cancel it,
     * and at most one timer runs at a time.
     */
    private var refreshDisposable: Disposable? = null

    /**
     * SimpleDateFormat is not thread-safe, but it is only used from bindTransferResult, which runs
     * on the main thread. It gives 19 characters: date with dashes, then a 24-hour time with
     * seconds.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mixin_transfer_result)
        // Precondition: the starting intent must carry a Transfer under "mixin_transfer";
        // otherwise the cast throws and the screen cannot open.
        mMixinTransferResult = intent.getSerializableExtra("mixin_transfer") as Transfer

        findViewById<ImageView>(ViewIds.backIv).apply {
            setImageDrawable(AppUtils.themedIcon(this@MixinTransferResultActivity, R.drawable.ic_back_arrow_left_white))
            // Finishing here leaves the result unset, so the caller sees RESULT_CANCELED; only the
            // confirm button reports RESULT_OK.
            setOnClickListener { finish() }
        }

        findViewById<LinearLayout>(ViewIds.progressDot1Layout).let {
            setProgressDotsColor(it, Color.parseColor("#2CC597"))
        }

        // First draw uses the intent's copy, so the screen is filled before the first poll answers
        // five seconds later.
        bindTransferResult(mMixinTransferResult)

        findViewById<DittoTextView>(ViewIds.confirmTv).setOnClickListener {
            // RESULT_OK tells the calling activity the user closed this screen with the confirm
            // button rather than going back.
            setResult(Activity.RESULT_OK)
            finish()
        }

        findViewById<DittoTextView>(ViewIds.viewDetailTv).setOnClickListener {
            ActivityNavigator.openWebUrl(this, "https://${DomainHolder.instance.currentHost}/accounts/detail?type=mixin")
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Cancels any timer left from an earlier resume before starting a new one, so resuming
        // twice never doubles the polling.
        refreshDisposable?.dispose()
        // Ticks start 5 s after resume and repeat every 5 s. Resuming and pausing 12 s later gives
        // fetches at 5 s and 10 s only.
        refreshDisposable = Observable.interval(5, 5, TimeUnit.SECONDS).subscribe {
            // Each tick's request is registered through addDisposable, apart from the timer
            // handle, so pausing stops new ticks but not a request already sent.
            addDisposable(
                Single.create<Transfer> { emitter ->
                    val result = JaltanoApi.getInstance().getMixinTransferByGuid(mMixinTransferResult.transferId)
                    // The fetch is a blocking call run on the io scheduler; the disposed check
                    // stops it from emitting after the request was cancelled. An exception thrown
                    // by the fetch reaches the error callback below.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(result)
                    }
                }.toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // The field is updated before redrawing, so later error handling and the next
                    // request use the newest transfer id and recipient.
                    mMixinTransferResult = it
                    bindTransferResult(it)
                }, {
                    // Only error code 40402 on a transfer with a blank recipient triggers a
                    // redraw, which keeps the failed-request view. Every other error is ignored
                    // and the timer keeps polling.
                    if (it is HttpStatusException && it.errorCode == 40402) {
                        if (mMixinTransferResult.mixinRecipientId.isNullOrBlank()) {
                            bindTransferResult(mMixinTransferResult)
                        }
                    }
                })
            )
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        super.onPause()
        refreshDisposable?.dispose()
    }

    private fun bindTransferResult(transfer: Transfer) {

        findViewById<ImageView>(ViewIds.assetIv).apply {
            loadCoinIcon(this, transfer.bindingMixinAsset.mixinAsset.iconUrl)
        }
        // Precondition: bindingAsset must be non-null, or the !! throws while drawing.
        findViewById<TextView>(ViewIds.assetSymbolTv).text = transfer.bindingMixinAsset.bindingAsset!!.asset.symbol
        findViewById<TextView>(ViewIds.assetNameTv).text = transfer.bindingMixinAsset.bindingAsset!!.asset.name

        // IN uses the Mixin-to-fund label; every other direction uses the fund-to-Mixin label.
        findViewById<DittoTextView>(ViewIds.directionTv).textResource = if (transfer.direction==Transfer.TransferDirection.IN) R.string.asset_detail_mixin_fund else R.string.asset_detail_fund_mixin

        findViewById<TextView>(ViewIds.amountTv).text = transfer.amount

        // A blank or null recipient id is drawn as a failed request: no timestamps, a red first
        // step, grey later steps and both dot rows in the inactive colour.
        if (transfer.mixinRecipientId.isNullOrBlank()) {

            //clear timestamps
            findViewById<TextView>(ViewIds.createTimeTv).text = null
            // The start step keeps its existing text in this branch; only its colour changes
            // below.
            findViewById<TextView>(ViewIds.startTimeTv).text = null
            findViewById<TextView>(ViewIds.doneTimeTv).text = null


            findViewById<ImageView>(ViewIds.createIv).apply {
                this.imageResource = R.drawable.ic_failed_circle_red
            }
            findViewById<TextView>(ViewIds.createTv).apply {
                this.textResource = R.string.str_mixin_transfer_request_failed
                setTextColor(Color.parseColor("#FE6262"))
            }

            findViewById<ImageView>(ViewIds.startIv).apply {
                this.imageResource = R.drawable.ic_time_clock_grey
            }
            findViewById<TextView>(ViewIds.startTv).apply {
                setTextColor(Color.parseColor("#8C99A6"))
            }

            findViewById<ImageView>(ViewIds.doneIv).apply {
                this.imageResource = R.drawable.ic_time_clock_grey
            }
            findViewById<TextView>(ViewIds.doneTv).apply {
                // In this branch the done label is always the spot-to-Mixin text, whatever the
                // direction.
                this.textResource = R.string.str_transfer_spot_to_mixin_success
                setTextColor(Color.parseColor("#8C99A6"))
            }

            findViewById<LinearLayout>(ViewIds.progressDot1Layout).apply {
                // The inactive dot colour depends on the theme: one grey for dark theme and
                // another for light.
                setProgressDotsColor(this, Color.parseColor(if (AppTheme.manager.isDarkTheme) "#8C99A6" else "#52616D"))
            }

            findViewById<LinearLayout>(ViewIds.progressDot2Layout).apply {
                setProgressDotsColor(this, Color.parseColor(if (AppTheme.manager.isDarkTheme) "#8C99A6" else "#52616D"))
            }

        } else {

            // A transfer with a recipient counts as submitted and started: all three times are
            // shown and the first two steps plus the first dot row are marked complete.
            findViewById<TextView>(ViewIds.createTimeTv).text = dateFormat.format(transfer.createdAt)
            findViewById<TextView>(ViewIds.startTimeTv).text = dateFormat.format(transfer.startedAt)
            findViewById<TextView>(ViewIds.doneTimeTv).text = dateFormat.format(transfer.completedAt)

            findViewById<ImageView>(ViewIds.createIv).apply {
                this.imageResource = R.drawable.ic_checked_green_small
            }
            findViewById<TextView>(ViewIds.createTv).apply {
                this.textResource = R.string.str_transfer_request_submit
                setTextColor(Color.parseColor("#2CC597"))
            }

            findViewById<ImageView>(ViewIds.startIv).apply {
                this.imageResource = R.drawable.ic_checked_green_small
            }
            findViewById<TextView>(ViewIds.startTv).apply {
                setTextColor(Color.parseColor("#2CC597"))
            }

            findViewById<LinearLayout>(ViewIds.progressDot1Layout).apply {
                setProgressDotsColor(this, Color.parseColor("#2CC597"))
            }

            // Only the done step and the second dot row depend on the state. PENDING and CREATED
            // both show it as waiting, CONFIRMED as complete and FAILED in red with the failure
            // text.
            when (transfer.state) {
                Transfer.TransferState.PENDING -> {
                    findViewById<LinearLayout>(ViewIds.progressDot2Layout).apply {
                        setProgressDotsColor(this, Color.parseColor(if (AppTheme.manager.isDarkTheme) "#8C99A6" else "#52616D"))
                    }

                    findViewById<ImageView>(ViewIds.doneIv).apply {
                        this.imageResource = R.drawable.ic_time_clock_grey
                    }
                    findViewById<TextView>(ViewIds.doneTv).apply {
                        // The waiting label names the target of the transfer: Mixin-to-spot for
                        // IN, spot-to-Mixin otherwise.
                        this.textResource = if (transfer.direction==Transfer.TransferDirection.IN) R.string.str_transfer_mixin_to_spot_success else R.string.str_transfer_spot_to_mixin_success
                        setTextColor(Color.parseColor("#8C99A6"))
                    }
                }

                Transfer.TransferState.CREATED -> {
                    findViewById<LinearLayout>(ViewIds.progressDot2Layout).apply {
                        setProgressDotsColor(this, Color.parseColor(if (AppTheme.manager.isDarkTheme) "#8C99A6" else "#52616D"))
                    }

                    findViewById<ImageView>(ViewIds.doneIv).apply {
                        this.imageResource = R.drawable.ic_time_clock_grey
                    }
                    findViewById<TextView>(ViewIds.doneTv).apply {
                        this.textResource = if (transfer.direction==Transfer.TransferDirection.IN) R.string.str_transfer_mixin_to_spot_success else R.string.str_transfer_spot_to_mixin_success
                        setTextColor(Color.parseColor("#8C99A6"))
                    }
                }

                Transfer.TransferState.CONFIRMED -> {
                    findViewById<LinearLayout>(ViewIds.progressDot2Layout).apply {
                        setProgressDotsColor(this, Color.parseColor("#2CC597"))
                    }

                    findViewById<ImageView>(ViewIds.doneIv).apply {
                        this.imageResource = R.drawable.ic_checked_green_small
                    }
                    findViewById<TextView>(ViewIds.doneTv).apply {
                        this.textResource = if (transfer.direction==Transfer.TransferDirection.IN) R.string.str_transfer_mixin_to_spot_success else R.string.str_transfer_spot_to_mixin_success
                        setTextColor(Color.parseColor("#2CC597"))
                    }
                }
                Transfer.TransferState.FAILED -> {
                    findViewById<LinearLayout>(ViewIds.progressDot2Layout).apply {
                        setProgressDotsColor(this, Color.parseColor(if (AppTheme.manager.isDarkTheme) "#8C99A6" else "#52616D"))
                    }
                    findViewById<ImageView>(ViewIds.doneIv).apply {
                        this.imageResource = R.drawable.ic_failed_circle_red
                    }
                    findViewById<TextView>(ViewIds.doneTv).apply {
                        // The failure text replaces the direction-based label, so a failed
                        // transfer looks the same in both directions.
                        this.textResource = R.string.asset_detail_transfer_fail
                        setTextColor(Color.parseColor("#FE6262"))
                    }
                }
            }

        }

    }

    /**
     * Gives every child of the row a new oval background filled with the colour. Each child gets
     * its own drawable, so the dots never share paint, and an empty row is left as it is.
     */
    private fun setProgressDotsColor(layout: ViewGroup, color: Int) {
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i).background = ShapeDrawable(OvalShape()).apply { paint.color = color }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Passes every key straight to the base class, so back-key handling is unchanged.
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The instrumentation begin call comes before super and the end call after it, so the
        // measured span covers the base class's restart work.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // The start notice is sent before super.onStart and the stop notice before super.onStop,
        // framing the visible period for the monitoring agent.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
