/*
 * Lets the user move one asset's funds between an exchange (xn) account and a coffer account, in
 * either direction. Both accounts arrive as intent extras. The direction field decides which
 * account is the source, and showDirection redraws the labels, dot colors and balances from it,
 * then clears the amount. Typed amounts are trimmed to the asset scale, and the submit button is
 * enabled only for a positive amount with the checkbox checked. Submitting runs the transfer on an
 * io thread behind a cancellable loading dialog; on success both accounts are fetched again and
 * the screen is redrawn.
 */
package com.jaltano.ui.transfer

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Account
import com.jaltano.otc.CreateOTCTransferInput
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

import one.big.R

class CofferTransferActivity : BaseActivity() {

    /**
     * Local view of the transfer direction. submitTransfer maps it onto the API's direction
     * values, and every when over it covers both constants.
     */
    private enum class TransferDirection {
        XN_TO_COFFER,
        COFFER_TO_XN
    }

    private lateinit var xnAccount: Account
    private lateinit var cofferAccount: Account
    /**
     * Decimal places allowed for amounts, read only from the xn account's asset in onCreate. Input
     * trimming, the fill-all value and every displayed balance are cut to this scale.
     */
    private var assetScale: Int = 0
    private lateinit var loadingDialog: LoadingDialog
    /**
     * This single drawable instance becomes the background of both the accounts card and the
     * amount card in onCreate.
     */
    private val cardBackground = GradientDrawable().apply {
        cornerRadius = dpToPx(4).toFloat()
        color = ColorStateList.valueOf(Color.parseColor("#202A33"))
    }
    private val exchangeColor = Color.parseColor("#5F99DA")
    private val cofferColor = Color.parseColor("#7B41C7")
    /**
     * Starts as exchange-to-coffer. Only swapDirection changes it, and every change is followed by
     * showDirection.
     */
    private var direction: TransferDirection = TransferDirection.XN_TO_COFFER

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and is closed by activityCreateEndIns at the end of
        // onCreate.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coffer_transfer)

        findViewById<ImageView>(ViewIds.back).setOnClickListener(::onCloseClick)

        // Both extras are required: a missing or non-Account extra makes the cast throw, and
        // onCreate fails before any view is wired.
        xnAccount = intent.getSerializableExtra("xn_account") as Account
        cofferAccount = intent.getSerializableExtra("coffer_account") as Account
        assetScale = xnAccount.asset.scale
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }

        findViewById<RelativeLayout>(ViewIds.accountsLayout).background = cardBackground
        grayDots()
        findViewById<FrameLayout>(ViewIds.swapBtn).background =
            GradientDrawable().apply {
                color = ColorStateList.valueOf(Color.parseColor("#2C3842"))
                // The radii come in pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the right-hand corners of the swap button are rounded, by 4 dp.
                cornerRadii = floatArrayOf(0f, 0f, dpToPx(4).toFloat(), dpToPx(4).toFloat(),
                        dpToPx(4).toFloat(), dpToPx(4).toFloat(), 0f, 0f)
            }
        findViewById<FrameLayout>(ViewIds.swapBtn).setOnClickListener(::swapDirection)
        findViewById<LinearLayout>(ViewIds.amountLayout).background = cardBackground
        findViewById<RelativeLayout>(ViewIds.assetLayout).background =
            GradientDrawable().apply {
                color = ColorStateList.valueOf(Color.parseColor("#2C3842"))
                // Same pair order, here rounding only the left-hand corners by 3 dp; the all
                // button below rounds its right-hand corners to match.
                cornerRadii = floatArrayOf(dpToPx(3).toFloat(), dpToPx(3).toFloat(), 0f, 0f, 0f, 0f,
                        dpToPx(3).toFloat(), dpToPx(3).toFloat())
            }
        findViewById<TextView>(ViewIds.assetSymbol).text = xnAccount.asset.symbol
        findViewById<TextView>(ViewIds.allBtn).setOnClickListener(::fillMaxAmount)
        findViewById<TextView>(ViewIds.allBtn).background =
            GradientDrawable().apply {
                color = ColorStateList.valueOf(Color.parseColor("#2C3842"))
                cornerRadii = floatArrayOf(0f, 0f, dpToPx(3).toFloat(), dpToPx(3).toFloat(),
                        dpToPx(3).toFloat(), dpToPx(3).toFloat(), 0f, 0f)
            }
        // Every edit re-evaluates the submit button once the change is applied. Replacing the text
        // from onTextChanged below starts another round of these callbacks with the new text.
        findViewById<EditText>(ViewIds.amount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                updateSubmitButton()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var t = s.toString()
                // Cut off decimals beyond the asset scale
                if (t.contains(".") && t.length - 1 - t.indexOf(".") > assetScale) {
                    // With scale 2, "1.2345" has its dot at index 1 and four digits after it, so
                    // it is cut to "1.23". The cursor is then moved to the end of the shortened
                    // text.
                    t = t.subSequence(0, t.indexOf(".") + assetScale + 1).toString()
                    findViewById<EditText>(ViewIds.amount).text =
                            android.text.Editable.Factory.getInstance().newEditable(t)
                    findViewById<EditText>(ViewIds.amount).setSelection(t.length)
                }
                val post = t.trim().substring(0)
                // A lone "." becomes "0."
                if (post == ".") {
                    val v = "0" + t.trim()
                    findViewById<EditText>(ViewIds.amount).text =
                            android.text.Editable.Factory.getInstance().newEditable(v)
                    findViewById<EditText>(ViewIds.amount).setSelection(v.length)
                }
            }
        })
        // Draws the initial direction. This also empties the amount field, so the submit button
        // starts disabled.
        showDirection()
        findViewById<CheckBox>(ViewIds.checkBox).setOnCheckedChangeListener(::onCheckChanged)
        findViewById<TextView>(ViewIds.submit).setOnClickListener(::onSubmitClick)

        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun swapDirection(@Suppress("UNUSED_PARAMETER") view: View) {
        direction = when (direction) {
            TransferDirection.XN_TO_COFFER -> TransferDirection.COFFER_TO_XN
            TransferDirection.COFFER_TO_XN -> TransferDirection.XN_TO_COFFER
        }
        showDirection()
    }

    /**
     * Fills the field with the source account's available amount, rounded down to the asset scale.
     * For example, 10.56789 with scale 4 becomes "10.5678", so the filled value never exceeds the
     * balance. The cursor is moved to the end only when the field has focus.
     */
    private fun fillMaxAmount(@Suppress("UNUSED_PARAMETER") view: View) {
        when (direction) {
            TransferDirection.XN_TO_COFFER -> {
                findViewById<EditText>(ViewIds.amount).setText(
                        availableAmount(xnAccount).setScale(assetScale, BigDecimal.ROUND_DOWN).toPlainString())
            }
            TransferDirection.COFFER_TO_XN -> {
                findViewById<EditText>(ViewIds.amount).setText(
                        availableAmount(cofferAccount).setScale(assetScale, BigDecimal.ROUND_DOWN).toPlainString())
            }
        }
        if (findViewById<EditText>(ViewIds.amount).hasFocus()) {
            findViewById<EditText>(ViewIds.amount).setSelection(findViewById<EditText>(ViewIds.amount).text.length)
        }
    }

    private fun onCheckChanged(button: CompoundButton, checked: Boolean) {
        // The checked parameter is not used; a check change only re-evaluates the submit button
        // from the amount and the checkbox state.
        updateSubmitButton()
    }

    /**
     * Refuses locally, with a long toast, any amount above the source account's available balance
     * (for example 6 against an available 5), and sends no request in that case. The trimmed text
     * is parsed directly; the submit button is enabled only while that text is a positive number.
     */
    private fun onSubmitClick(@Suppress("UNUSED_PARAMETER") view: View) {
        when (direction) {
            TransferDirection.XN_TO_COFFER -> {
                if (BigDecimal(findViewById<EditText>(ViewIds.amount).text.trim().toString())
                                .compareTo(availableAmount(xnAccount)) > 0) {
                    showSuccessMessageRes(R.string.otc_exchange_transfer_not_enough,
                            Toast.LENGTH_LONG)
                    return
                }
            }
            TransferDirection.COFFER_TO_XN -> {
                if (BigDecimal(findViewById<EditText>(ViewIds.amount).text.trim().toString())
                                .compareTo(availableAmount(cofferAccount)) > 0) {
                    showSuccessMessageRes(R.string.otc_exchange_transfer_not_enough,
                            Toast.LENGTH_LONG)
                    return
                }
            }
        }

        // The request is wrapped in Observable.create and reduced to its first element. It runs on
        // an io thread and delivers on the main thread. doOnSubscribe shows the loading dialog on
        // the subscribing thread, which is the click handler's main thread. The subscription is
        // registered through addDisposable.
        addDisposable(Observable.create<Any> { this.submitTransfer(it) }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { this.showLoading(it) }
                .subscribe(::onTransferSuccess, ::onTransferError))
    }

    @Throws(Exception::class)
    private fun submitTransfer(emitter: ObservableEmitter<Any>) {
        // Blocking API call; if it throws, Observable.create passes the exception to
        // onTransferError instead of emitting. The asset uuid comes from the xn account for both
        // directions, and the amount is sent as the trimmed text, not as a reformatted number.
        JaltanoApi.getInstance().createOtcTransfer(
                xnAccount.asset.uuid,
                findViewById<EditText>(ViewIds.amount).text.trim().toString(),
                when (direction) {
                    TransferDirection.XN_TO_COFFER -> CreateOTCTransferInput.Direction.EXCHANGE_TO_COFFER
                    TransferDirection.COFFER_TO_XN -> CreateOTCTransferInput.Direction.COFFER_TO_EXCHANGE
                })
        // After a disposal, such as cancelling the loading dialog, nothing is emitted, so
        // onTransferSuccess does not run.
        if (!emitter.isDisposed) {
            emitter.onNext("success")
        }
    }

    /**
     * The cancel listener is attached per request and captures that request's disposable, so
     * cancelling the dialog disposes exactly the subscription that opened it.
     */
    private fun showLoading(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { di -> cancelRequest(disposable, di) }
    }

    private fun cancelRequest(disposable: Disposable, @Suppress("UNUSED_PARAMETER") di: DialogInterface) {
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * Reloads both accounts after the toast so the shown balances reflect the transfer. The redraw
     * that follows also clears the amount.
     */
    private fun onTransferSuccess(@Suppress("UNUSED_PARAMETER") any: Any) {
        loadingDialog.dismiss()
        showSuccessMessageRes(R.string.otc_exchange_transfer_success, Toast.LENGTH_SHORT)
        reloadAccounts()
    }

    /**
     * The dialog is dismissed first in every branch. If the token-expiry handler reports it
     * handled the error, nothing else is shown. Server error code 42213 gets the
     * otc_transfer_not_enough message, and every other error goes to ErrorToaster.
     */
    private fun onTransferError(throwable: Throwable) {
        loadingDialog.dismiss()
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) return
        if (throwable is HttpStatusException) {
            if (throwable.errorCode == 42213) {
                showSuccessMessageRes(R.string.otc_transfer_not_enough, Toast.LENGTH_LONG)
            } else {
                ErrorToaster.showError(throwable, this, null)
            }
        } else {
            ErrorToaster.showError(throwable, this, null)
        }
    }

    /**
     * Runs without the loading dialog. The fetched pair replaces both accounts and redraws the
     * screen on the main thread.
     */
    private fun reloadAccounts() {
        addDisposable(Observable.create<Pair<Account, Account>> { this.fetchAccounts(it) }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::applyAccounts, ::onLoadAccountsError))
    }

    @Throws(Exception::class)
    private fun fetchAccounts(emitter: ObservableEmitter<Pair<Account, Account>>) {
        // The two calls run one after the other on the io thread. If either throws, the error
        // reaches onLoadAccountsError and the current accounts stay as they were.
        val xn = JaltanoApi.getInstance().getSpotAccount(xnAccount.asset.uuid)
        val coffer = JaltanoApi.getInstance().getCofferAccount(cofferAccount.asset.uuid)
        if (!emitter.isDisposed) {
            emitter.onNext(xn to coffer)
        }
    }

    /**
     * assetScale is not recomputed here, so the scale read in onCreate stays in force.
     */
    private fun applyAccounts(pair: Pair<Account, Account>) {
        xnAccount = pair.first
        cofferAccount = pair.second
        showDirection()
    }

    /**
     * Same token-expiry check as onTransferError, but with no dialog to dismiss.
     */
    private fun onLoadAccountsError(throwable: Throwable) {
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) return
        ErrorToaster.showError(throwable, this, null)
    }

    /**
     * The source account gets the first dot, name and balance. The available-amount line always
     * shows the source balance, so swapping moves the xn and coffer values between the two rows.
     */
    private fun showDirection() {
        when (direction) {
            TransferDirection.XN_TO_COFFER -> {
                findViewById<View>(ViewIds.fromDot).background =
                        ShapeDrawable(OvalShape()).apply { paint.color = exchangeColor }
                findViewById<View>(ViewIds.toDot).background =
                        ShapeDrawable(OvalShape()).apply { paint.color = cofferColor }
                findViewById<TextView>(ViewIds.fromAccountName).text = getString(R.string.exchange_account_str)
                findViewById<TextView>(ViewIds.toAccountName).text = getString(R.string.coffer_account_str)
                findViewById<TextView>(ViewIds.fromAccountBalance).text = formatAmountWithAsset(availableAmount(xnAccount).toPlainString())
                findViewById<TextView>(ViewIds.toAccountBalance).text = formatAmountWithAsset(availableAmount(cofferAccount).toPlainString())
                findViewById<TextView>(ViewIds.availableAmountText).text = getString(R.string.otc_exchange_transfer_available_amount) + "：" +
                        formatAmountWithAsset(availableAmount(xnAccount).toPlainString())
            }
            TransferDirection.COFFER_TO_XN -> {
                findViewById<View>(ViewIds.fromDot).background =
                        ShapeDrawable(OvalShape()).apply { paint.color = cofferColor }
                findViewById<View>(ViewIds.toDot).background =
                        ShapeDrawable(OvalShape()).apply { paint.color = exchangeColor }
                findViewById<TextView>(ViewIds.fromAccountName).text = getString(R.string.coffer_account_str)
                findViewById<TextView>(ViewIds.toAccountName).text = getString(R.string.exchange_account_str)
                findViewById<TextView>(ViewIds.fromAccountBalance).text = formatAmountWithAsset(availableAmount(cofferAccount).toPlainString())
                findViewById<TextView>(ViewIds.toAccountBalance).text = formatAmountWithAsset(availableAmount(xnAccount).toPlainString())
                findViewById<TextView>(ViewIds.availableAmountText).text = getString(R.string.otc_exchange_transfer_available_amount) + "：" +
                        formatAmountWithAsset(availableAmount(cofferAccount).toPlainString())
            }
        }
        // Clearing the field goes through the text watcher, which disables the submit button. It
        // also drops any amount typed for the previous direction or before a reload.
        findViewById<EditText>(ViewIds.amount).setText(null)
    }

    private fun grayDots() {
        // Each dot gets its own new oval drawable filled with the same gray.
        fun setDotGray(dot: View) {
            dot.background = ShapeDrawable(OvalShape()).apply { paint.color = Color.parseColor("#CCCCCC") }
        }
        setDotGray(findViewById<View>(ViewIds.sDot1))
        setDotGray(findViewById<View>(ViewIds.sDot2))
        setDotGray(findViewById<View>(ViewIds.sDot3))
    }

    /**
     * Both balances are labelled with the xn account's asset symbol and cut to its scale. For
     * example, "12.3456" with scale 2 and symbol "ABC" gives "12.34 ABC".
     */
    private fun formatAmountWithAsset(amount: String): String {
        return formatAmount(amount) + ' ' + xnAccount.asset.symbol
    }

    private fun formatAmount(amount: String): String {
        // The BigDecimal constructor throws NumberFormatException on text that is not a number.
        // Every caller here passes toPlainString output.
        return BigDecimal(amount).setScale(assetScale, BigDecimal.ROUND_DOWN).toPlainString()
    }

    /**
     * Called from the text watcher and the checkbox listener. Because of the && order, BigDecimal
     * parsing is skipped for blank text, so an empty field does not throw.
     */
    private fun updateSubmitButton() {
        val amountStr = findViewById<EditText>(ViewIds.amount).text.toString().trim()
        // The button is enabled only for a non-blank amount greater than zero with the checkbox
        // checked, so "0" and "0." leave it disabled.
        findViewById<TextView>(ViewIds.submit).isEnabled =
                amountStr.isNotBlank() && BigDecimal(amountStr).compareTo(BigDecimal.ZERO) > 0 &&
                findViewById<CheckBox>(ViewIds.checkBox).isChecked
    }

    // Balance minus the locked part
    private fun availableAmount(account: Account): BigDecimal {
        // Both string fields go through the BigDecimal constructor, so the subtraction is exact;
        // for example, balance "100.5" with locked "20" gives 80.5. Fill-all, the submit check and
        // the displayed balances all use this value.
        return BigDecimal(account.balance).subtract(BigDecimal(account.lockedBalance))
    }

    /**
     * Hands every key event to the superclass unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets its superclass call with the networkbench agent's
     * instrumentation calls. onStart and onStop report to the agent's application state monitor
     * instead.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
