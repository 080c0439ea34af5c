/*
 * Lets the user take back part of a liquidity position. The screen reads an id string and a
 * LiquidityItem from the intent, shows both assets, and keeps a ratio text field and a 0–100 seek
 * bar in step while it previews the base and quote amounts to be withdrawn. The text watcher and
 * seek bar write the shared fields percent, removeRatio and inputRatio, and removeLiquidity reads
 * them when it sends the request on an RxJava io thread. The returned state leads to a success
 * dialog, a failure toast, or one status lookup by guid after three seconds. Some server error
 * codes open PIN entry, and the request is then retried with the encrypted PIN.
 */
package com.jaltano.ui.index

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R
import com.jaltano.activity.BaseActivity
import com.jaltano.app.LiquidityAddRemoveEvent
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LiquidityItem
import com.jaltano.model.LiquidityRemoveInput
import com.jaltano.model.RemainTimesInfo
import com.jaltano.model.ShareRecord
import com.jaltano.model.TradeDelta
import com.jaltano.ui.ContractCountSeekBar
import com.jaltano.ui.PinDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.AssetPinInfoActivity
import com.jaltano.ui.account.NoPinTipDialog
import com.jaltano.ui.account.PinFreezingDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ImageLoader
import com.jaltano.util.formatAmount
import com.jaltano.util.formatScale
import com.jaltano.util.postEvent
import com.jaltano.view.EditTextPlushView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.startActivity
import java.math.BigDecimal
import java.util.UUID

class LiquidityRemoveActivity : BaseActivity() {

    /**
     * Created once in onCreate. removeLiquidity shows it on subscribe, and each terminal branch of
     * the remove and status flows dismisses it.
     */
    private lateinit var loadingDialog: LoadingDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(one.big.R.layout.activity_liquidity_remove)

        // The !! makes the "uuId" extra a precondition: launching without it throws here. The
        // value goes unchanged into every LiquidityRemoveInput.
        uuId = intent.getStringExtra("uuId")!!
        // A missing or wrong-typed extra gives null here, but every later use dereferences it with
        // !!, so the intent must carry a LiquidityItem.
        myLiquidity = intent.getSerializableExtra("myLiquidity") as? LiquidityItem

        loadingDialog = LoadingDialog(this)
        // Touching outside must not dismiss the dialog. Cancelling it in another way disposes the
        // running request, through the listener set in removeLiquidity.
        loadingDialog.setCanceledOnTouchOutside(false)


        findViewById<ImageView>(R.id.ivBack).setImageDrawable(
            AppUtils.themedIcon(this, one.big.R.drawable.ic_back_arrow_left_white)
        )

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { view ->
            finish()


        }

        val ivBase = findViewById<ImageView>(R.id.ivBase)
        ImageLoader.loadPlaceholderImage(this, ivBase, myLiquidity!!.getBaseAsset().getIconUrl())

        val ivQuote = findViewById<ImageView>(R.id.ivQuote)
        ImageLoader.loadPlaceholderImage(this, ivQuote, myLiquidity!!.getQuoteAsset().getIconUrl())

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = myLiquidity!!.getPairName()

        val ivRemoveBaseCurrency = findViewById<ImageView>(R.id.ivRemoveBaseCurrency)
        ImageLoader.loadPlaceholderImage(this, ivRemoveBaseCurrency, myLiquidity!!.getBaseAsset().getIconUrl())

        val tvRemoveBaseAssetCode = findViewById<TextView>(R.id.tvRemoveBaseAssetCode)
        tvRemoveBaseAssetCode.text = myLiquidity!!.getBaseAsset().getCode()

        val tvLiquidityCountRemoveBase = findViewById<TextView>(R.id.tvLiquidityCountRemoveBase)
        // percent is still 0 here, so the preview is baseProvided × 0.00. For example "250.5" × 0
        // gives 0, formatted to the base precision.
        tvLiquidityCountRemoveBase.text = (BigDecimal(myLiquidity!!.getBaseProvided()).multiply(
            BigDecimal.valueOf(percent.toLong()).divide(
                BigDecimal("100"),
                2,
                BigDecimal.ROUND_DOWN
            )
        )).formatScale(myLiquidity!!.getBasePrecision())


        val ivRemoveQuoteCurrency = findViewById<ImageView>(R.id.ivRemoveQuoteCurrency)
        ImageLoader.loadPlaceholderImage(this, ivRemoveQuoteCurrency, myLiquidity!!.getQuoteAsset().getIconUrl())

        val tvRemoveQuoteAssetCode = findViewById<TextView>(R.id.tvRemoveQuoteAssetCode)
        tvRemoveQuoteAssetCode.text = myLiquidity!!.getQuoteAsset().getCode()

        val tvLiquidityCountRemoveQuote = findViewById<TextView>(R.id.tvLiquidityCountRemoveQuote)
        // Same zero preview for the quote side. Real values appear only after the ratio field or
        // seek bar changes.
        tvLiquidityCountRemoveQuote.text = (BigDecimal(myLiquidity!!.getQuoteProvided()).multiply(
            BigDecimal.valueOf(percent.toLong()).divide(
                BigDecimal("100"),
                2,
                BigDecimal.ROUND_DOWN
            )
        )).formatScale(myLiquidity!!.getQuotePrecision())

        // The field starts empty, so this first call always leaves the confirm button disabled.
        updateConfirmEnabled()
        val activity = this
        // With two decimals allowed, the 2-scale divisions below keep every digit of the typed
        // percent. For example "37.55" becomes 0.3755 and is cut to 0.37.
        findViewById<EditTextPlushView>(R.id.etRemoveRatio).setMaxDecimals(2)
        findViewById<EditTextPlushView>(R.id.etRemoveRatio).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A blank field, or text equal to the last accepted ratio, clears the state and
                // sets both previews to "0". The seek bar also goes back to 0 and removeRatio
                // becomes 0.0.
                if (s.toString().isBlank() || inputRatio == s.toString()) {
                    inputRatio = ""
                    activity.resetSeekBar()
                    activity.findViewById<TextView>(R.id.tvLiquidityCountRemoveBase).text =
                        "0"
                    activity.findViewById<TextView>(R.id.tvLiquidityCountRemoveQuote).text =
                        "0"
                } else {
                    // Values above 100 are written back as "100". That setText fires this watcher
                    // again before the outer call goes on with "100".
                    val inputRatioEdit = if (BigDecimal(s.toString()) > BigDecimal("100")) {
                        activity.findViewById<EditTextPlushView>(R.id.etRemoveRatio)
                            .setText("100")
                        "100"
                    } else {
                        s.toString()
                    }
                    inputRatio = inputRatioEdit

                    // percent keeps only the integer part for the seek bar. "37.5" gives 37, and
                    // "100" gives 100.
                    percent = if (inputRatio.contains(".")) inputRatio.substring(
                        0,
                        inputRatio.indexOf(".")
                    ).toInt() else inputRatio.toInt()

                    // removeRatio is the fraction that is sent. "37.5" / 100 = 0.375, cut down to
                    // scale 2, gives 0.37, which is later sent as "0.37".
                    removeRatio = BigDecimal(inputRatio).divide(
                        BigDecimal("100"),
                        2,
                        BigDecimal.ROUND_DOWN
                    ).toDouble()

                    this@LiquidityRemoveActivity.syncSeekBarFromPercent()


                    // Preview of the base withdrawn. With baseProvided "200" and ratio "37.5", the
                    // result is 200 × 0.37 = 74.00, then formatted to the base precision.
                    activity.findViewById<TextView>(R.id.tvLiquidityCountRemoveBase).text =
                        BigDecimal(myLiquidity!!.getBaseProvided()).multiply(
                            BigDecimal(inputRatio).divide(
                                BigDecimal("100"),
                                2,
                                BigDecimal.ROUND_DOWN
                            )
                        ).formatScale(myLiquidity!!.getBasePrecision())

                    activity.findViewById<TextView>(R.id.tvLiquidityCountRemoveQuote).text =
                        BigDecimal(myLiquidity!!.getQuoteProvided()).multiply(
                            BigDecimal(inputRatio).divide(
                                BigDecimal("100"),
                                2,
                                BigDecimal.ROUND_DOWN
                            )
                        ).formatScale(myLiquidity!!.getQuotePrecision())
                }

                // Runs on every change, so the button tracks the field whether it was typed in or
                // set from the seek bar.
                activity.updateConfirmEnabled()
            }

        })

        // The ceiling of 100 matches the percent scale used by the field and by
        // syncSeekBarFromPercent.
        findViewById<ContractCountSeekBar>(R.id.sbRemoveRatio).setOrderSizeCeiling(
            BigDecimal(
                100
            )
        )
        // The progress arrives as a numeric string. Writing it into the field runs the text
        // watcher, which recomputes percent and the previews.
        findViewById<ContractCountSeekBar>(R.id.sbRemoveRatio).setProgressListener {
            findViewById<EditTextPlushView>(R.id.etRemoveRatio).setText(it)
            // The zero progress is handled on its own. "50" gives 0.5, and "0" gives 0.0.
            removeRatio = if (BigDecimal(it) != BigDecimal.ZERO) {
                BigDecimal(it).divide(BigDecimal("100"), 2, BigDecimal.ROUND_DOWN).toDouble()
            } else 0.0
        }

        findViewById<DittoTextView>(R.id.tvConfirmRemove).setOnClickListener { v ->
            removeLiquidity(null)
        }


        NBSAppInstrumentation.activityCreateEndIns()
    }


    /**
     * Only delegates, so back and other keys keep the default behavior.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Set once from the intent. The previews, the confirm check and the success text all read it.
     */
    private var myLiquidity: LiquidityItem? = null
    /**
     * Integer percent from 0 to 100 that drives the seek bar position.
     */
    private var percent: Int = 0
    /**
     * Fraction from 0 to 1 with at most two decimals. It is the amount requested in
     * removeLiquidity.
     */
    private var removeRatio: Double = 0.0
    private var uuId: String = ""
    /**
     * Last ratio text the watcher accepted, already capped at "100". It is compared against new
     * text to decide whether to reset.
     */
    private var inputRatio: String = ""

    private fun syncSeekBarFromPercent() {
        findViewById<ContractCountSeekBar>(R.id.sbRemoveRatio)
            .setProgress(this@LiquidityRemoveActivity.percent)
    }

    /**
     * Also zeroes removeRatio, so a submit after clearing the field would send "0.0".
     */
    private fun resetSeekBar() {
        findViewById<ContractCountSeekBar>(R.id.sbRemoveRatio).setProgress(0)
        removeRatio = 0.0
    }

    /**
     * assetPinDialog is the PIN dialog that caused a retry, or null for the first attempt. The
     * result handlers close it or clear it.
     */
    fun removeLiquidity(assetPinDialog: PinDialog? = null) {
        // A new random UUID is made on each call, so a retry after PIN entry sends a different id
        // from the first attempt. assetPinToken stays empty until a PIN has been entered.
        val removeLiquidityBody = LiquidityRemoveInput(
            uuId,
            removeRatio.toString(),
            UUID.randomUUID().toString(),
            assetPinToken
        )

        // The blocking API call runs on the io scheduler and emits once, and firstElement turns
        // the stream into a one-shot Maybe. Results and errors are handled on the main thread. An
        // exception from the call reaches the error consumer.
        addDisposable(
            Observable
                .create<Any> { emitter: ObservableEmitter<Any> ->
                    val deltaHistory = JaltanoApi.getInstance().removeLiquidity(removeLiquidityBody)
                    if (!emitter.isDisposed) {
                        emitter.onNext(deltaHistory)
                    }
                }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer { b: Disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request. The guard in create then
                    // skips the emission.
                    loadingDialog.setOnCancelListener { if (!b.isDisposed) b.dispose() }
                })
                .doFinally(Action { })
                .subscribe(
                    Consumer { deltaHistory: Any ->
                        val delta = deltaHistory as? TradeDelta

                        // Closed before the state check, so a PIN dialog goes away whatever state
                        // comes back.
                        assetPinDialog?.closeDialog()
                        when (delta!!.getState()) {
                            TradeDelta.DeltaState.SUCCESS -> {
                                loadingDialog.dismiss()
                                postEvent(LiquidityAddRemoveEvent())

                                val confirmView = layoutInflater.inflate(
                                    one.big.R.layout.view_liquidity_success_dialog,
                                    null
                                )
                                confirmView.findViewById<TextView>(R.id.tvDialogTitle).text =
                                    getString(one.big.R.string.str_liquidity_remove_success)

                                // The share ratio is shown as a percentage. "0.2500" × 100 =
                                // 25.0000, and stripTrailingZeros with toPlainString gives "25%".
                                // The amounts use the item's precisions and asset codes.
                                confirmView.findViewById<TextView>(R.id.tvDialogContent).text =
                                    getString(one.big.R.string.str_liquidity_remove_success_dialog_share_ratio) +
                                            BigDecimal(delta.getDeltaShareRatio()).multiply(BigDecimal("100")).stripTrailingZeros()
                                                .toPlainString() + "%" +
                                            "\n" + getString(one.big.R.string.str_liquidity_remove_success_dialog_obtain) +
                                            delta.getDeltaBaseAmount().formatAmount(
                                                myLiquidity!!.getBasePrecision()
                                            ) + " " + myLiquidity!!.getBaseAsset().getCode() + " + " +
                                            delta.getDeltaQuoteAmount().formatAmount(
                                                myLiquidity!!.getQuotePrecision()
                                            ) + " " + myLiquidity!!.getQuoteAsset().getCode()

                                // Only the confirm button ends the screen. It returns RESULT_OK
                                // with the launching intent.
                                CommonDialog.Builder(this@LiquidityRemoveActivity)
                                    .setCustomView(confirmView)
                                    .setConfirmButtonRes(
                                        one.big.R.string.str_i_know
                                    ) { v_: View ->
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    }
                                    .build().show()
                            }
                            // The loading dialog closes and the screen stays open, so the user can
                            // change the ratio and confirm again.
                            TradeDelta.DeltaState.FAILED, TradeDelta.DeltaState.REFUNDED -> {
                                loadingDialog.dismiss()
                                showSuccessMessage(
                                    getString(one.big.R.string.str_uc_error_code_operation_failed_please_try_again_later),
                                    Toast.LENGTH_LONG
                                )
                            }
                            TradeDelta.DeltaState.PENDING, TradeDelta.DeltaState.TRANSFERRED -> {
                                // The loading dialog stays visible during this wait. After 3000 ms
                                // onFinish runs a single status lookup, and the ticks every 1000
                                // ms do nothing.
                                object : CountDownTimer(3000, 1000) {
                                    override fun onTick(millisUntilFinished: Long) {}

                                    override fun onFinish() {
                                        queryRemoveStatus(delta.getGuid())
                                    }
                                }.start()
                            }
                            else -> {
                            }
                        }
                    },
                    Consumer { e: Throwable? ->
                        loadingDialog.dismiss()
                        // Token expiry is handled first. Other HTTP errors go to the PIN and code
                        // handling, and any other throwable goes to the generic error toast.
                        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                            if (e is HttpStatusException) {
                                // If handleErrorCode opened a dialog, nothing more is shown here.
                                if (handleErrorCode(e, assetPinDialog))
                                    return@Consumer
                                // This code gets its own string resource in place of the generic
                                // error text.
                                if (e.getErrorCode() == 50103) {
                                    showSuccessMessage(
                                        getString(one.big.R.string.str_liquidity_remove_more_than_error_code),
                                        Toast.LENGTH_LONG
                                    )
                                } else {
                                    ErrorToaster.showError(e, this@LiquidityRemoveActivity, "")
                                }
                            } else {
                                ErrorToaster.showError(e, this@LiquidityRemoveActivity, "")
                            }
                        }
                    })
        )
    }

    /**
     * Called once from the pending branch of removeLiquidity, and it does not retry. It looks up
     * the record by the guid that came with the pending delta.
     */
    fun queryRemoveStatus(guid: String) {
        addDisposable(
            Observable
                .create<Any> { emitter: ObservableEmitter<Any> ->
                    val transfer = JaltanoApi.getInstance().getLiquidityDetail(guid)
                    if (!emitter.isDisposed) {
                        emitter.onNext(transfer)
                    }
                }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { })
                .doFinally(Action { })
                .subscribe(
                    Consumer { transfer: Any ->
                        val it = transfer as? ShareRecord
                        when (it!!.state) {
                            ShareRecord.TransferState.SUCCESS -> {
                                loadingDialog.dismiss()
                                postEvent(LiquidityAddRemoveEvent())

                                val confirmView = layoutInflater.inflate(
                                    one.big.R.layout.view_liquidity_success_dialog,
                                    null
                                )

                                confirmView.findViewById<TextView>(R.id.tvDialogTitle).text =
                                    getString(one.big.R.string.str_liquidity_remove_success)

                                // Same layout as the direct success text, but the asset symbols
                                // come from the record. If the record has no asset, the safe call
                                // yields null.
                                confirmView.findViewById<TextView>(R.id.tvDialogContent).text =
                                    getString(one.big.R.string.str_liquidity_remove_success_dialog_share_ratio) +
                                            BigDecimal(it.deltaShareRatio)
                                                .multiply(BigDecimal("100"))
                                                .stripTrailingZeros()
                                                .toPlainString() + "%" +
                                            "\n" + getString(one.big.R.string.str_liquidity_remove_success_dialog_obtain) +
                                            it.deltaBaseAmount.formatAmount(
                                                myLiquidity!!.getBasePrecision()
                                            ) + " " + it.baseAsset?.symbol + " + " +
                                            it.deltaQuoteAmount.formatAmount(
                                                myLiquidity!!.getQuotePrecision()
                                            ) + " " + it.quoteAsset?.symbol

                                CommonDialog.Builder(this@LiquidityRemoveActivity)
                                    .setCustomView(confirmView)
                                    .setConfirmButtonRes(
                                        one.big.R.string.str_i_know
                                    ) { v_: View ->
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    }
                                    .build().show()

                            }
                            // Same handling as a failed direct result: the loading dialog is
                            // dismissed and a long toast is shown.
                            ShareRecord.TransferState.FAILED, ShareRecord.TransferState.REFUNDED -> {
                                loadingDialog.dismiss()
                                showSuccessMessage(
                                    getString(one.big.R.string.str_uc_error_code_operation_failed_please_try_again_later),
                                    Toast.LENGTH_LONG
                                )
                            }
                            // A result that is still pending is not polled again. The screen
                            // announces the change, returns RESULT_OK and closes without a dialog.
                            ShareRecord.TransferState.PENDING, ShareRecord.TransferState.TRANSFERRED -> {
                                loadingDialog.dismiss()
                                postEvent(LiquidityAddRemoveEvent())
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                            else -> {
                            }
                        }
                    },
                    Consumer { e: Throwable? ->
                        loadingDialog.dismiss()
                        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                            // Unlike removeLiquidity, no HTTP error codes are checked here, so a
                            // PIN error cannot happen on this path.
                            ErrorToaster.showError(e, this, null)
                        }
                    })
        )
    }


    /**
     * Each lifecycle override wraps the super call in the NBS agent's begin and end hooks.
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

    /**
     * Holds the encrypted PIN from the most recent PIN dialog. It stays set for any later
     * removeLiquidity calls.
     */
    private var assetPinToken: String = ""

    /**
     * Maps the known HTTP error codes to dialogs and returns true for them. Any other code returns
     * false, so the caller falls back to its own messages.
     */
    private fun handleErrorCode(e: HttpStatusException, assetPinDialog: PinDialog?): Boolean {
        var handled = true
        when (e.getErrorCode()) {
            // These codes open a trade PIN dialog. Each entry stores the encrypted PIN and calls
            // removeLiquidity again, passing the dialog so the retry result can close or clear it.
            40015, 40016 -> PinDialog(
                this,
                PinDialog.PinMode.TRADE
            ) { pinCode: String, d: PinDialog ->
                d.hideKeyboard()
                // Must be set before removeLiquidity, because the new request body reads this
                // field.
                assetPinToken = AccountActions.encryptData(pinCode)
                removeLiquidity(d)
            }.show()
            40019 -> NoPinTipDialog(this).show()
            40104 -> {
                assetPinDialog?.hideKeyboard()
                AccountActions.fetchAssetPinInfo(this) {
                    // More than three tries left only shows a toast and clears the input. With 4
                    // left the toast appears. With 3 or fewer a dialog shows the count and offers
                    // a reset screen or a retry.
                    if (it.getRemainTimes() > 3) {
                        showSuccessMessageRes(
                            one.big.R.string.account_asset_pin_incorrect,
                            Toast.LENGTH_LONG
                        )
                        assetPinDialog?.clearInput()
                    } else {
                        DialogUtils.showTipsDialogWithCancel(
                            this,
                            getString(one.big.R.string.hint_str),
                            getString(
                                one.big.R.string.asset_pin_error_you_have_x_chance,
                                it.getRemainTimes().toString()
                            ),
                            getString(one.big.R.string.str_forgot_pin_code),
                            { v: View ->
                                startActivity<AssetPinInfoActivity>()
                                // Closes the PIN dialog after the reset screen is opened, so this
                                // attempt ends there.
                                assetPinDialog?.closeDialog()
                            },
                            getString(one.big.R.string.str_retry_input),
                            { v: View ->
                                assetPinDialog?.clearInput()
                            })
                    }
                }
            }
            // Closes the PIN dialog, then fetches the PIN info and shows its expiry time in a
            // freezing dialog.
            40355 -> {
                assetPinDialog?.closeDialog()
                AccountActions.fetchAssetPinInfo(this) { r: RemainTimesInfo ->
                    PinFreezingDialog(this, r.getExpiredAt()).show()
                }
            }
            else -> handled = false
        }
        return handled
    }

    // The confirm button needs a non-zero ratio and liquidity that is not zero on both sides.
    fun updateConfirmEnabled() {
        val view = findViewById<DittoTextView>(R.id.tvConfirmRemove)
        val text: CharSequence? = findViewById<EditTextPlushView>(R.id.etRemoveRatio).text
        var enabled = false
        if (!text.isNullOrBlank()) {
            // Only the exact string "0" on both sides counts as empty liquidity. A value such as
            // "0.0" does not match here.
            if (myLiquidity!!.getBaseProvided() == "0" && myLiquidity!!.getQuoteProvided() == "0") {
                view.isEnabled = enabled
                return
            }
            val ratio = findViewById<EditTextPlushView>(R.id.etRemoveRatio).text.toString()
            // BigDecimal equals compares scale as well as value. stripTrailingZeros makes input
            // such as "0.00" compare equal to ZERO, so a zero ratio keeps the button disabled.
            if (BigDecimal(ratio).stripTrailingZeros() != BigDecimal.ZERO) {
                enabled = true
            }
        }
        view.isEnabled = enabled
    }
}
