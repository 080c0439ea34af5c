/*
 * Screen for adding funds to a liquidity pool described by the YieldProduct passed in the intent.
 * The user enters a base amount and a quote amount; the code keeps the two in the pool's ratio,
 * shows their combined value and share of the pool, and submits them. Typing in either field is
 * debounced through one shared Handler into refreshLockRatio, which fetches the pool's locks,
 * fills the other field, and then calls fetchPriceData to update the total value and share ratio.
 * Submission goes to submitLiquidity, either directly or after fetchLockInfoAndSubmit; PIN-related
 * error codes go to handleSpecificError, which can resubmit with an encrypted PIN. Every request
 * runs on the io scheduler, is delivered on the main thread and is registered with addDisposable.
 */
package com.jaltano.ui.index

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.LiquidityAddRemoveEvent
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccountsResponse
import com.jaltano.model.AddLiquidityBody
import com.jaltano.model.LockAmounts
import com.jaltano.model.QuoteBases
import com.jaltano.model.ShareRecord
import com.jaltano.model.ShareTransfer
import com.jaltano.model.YieldProduct
import com.jaltano.model.BasePrice
import com.jaltano.ui.PinDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.AssetPinInfoActivity
import com.jaltano.ui.account.NoPinTipDialog
import com.jaltano.ui.account.PinFreezingDialog
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ImageLoader
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.localizeLanguage
import com.jaltano.util.postEvent
import com.jaltano.view.EditTextPlushView

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single

import java.math.BigDecimal
import java.util.UUID

import one.big.R
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Expects the intent to carry a String extra "uuId" and a Serializable YieldProduct under
 * "liquidity". onCreate dereferences both with !!, so the screen cannot start without them.
 */
class LiquidityAddActivity : BaseActivity() {

    /**
     * Shown by the account fetch, by the agreement confirmation and by submission. Each request
     * installs its own cancel listener, so cancelling the dialog disposes whichever request is
     * running at that moment.
     */
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Pool being added to. Its asset symbols, scales and totalLock drive the balance lookup, the
     * price request, the display precision and the share ratio.
     */
    private var liquidity: YieldProduct? = null

    /**
     * Assigned only when fetchValuatedAccounts succeeds. The "all" buttons read it, so they depend
     * on that request having completed first.
     */
    private lateinit var acctValuatedAccounts: AccountsResponse
    /**
     * Pool identifier taken from the "uuId" extra. It is passed to getLiquidityLock and is the
     * first field of AddLiquidityBody.
     */
    private var uuid: String = ""
    /**
     * Last accepted amount as a plain string, reset to "0" when its field is cleared. It is
     * written by the "all" buttons and by refreshLockRatio, while submission reads the input
     * fields directly.
     */
    private var baseAmount = "0"
    private var quoteAmount = "0"
    /**
     * Holds the base symbol, then the quote symbol, filled in onCreate. The price request sends
     * this list, and priceData is reordered to match it.
     */
    private val symbols = mutableListOf<String>()
    /**
     * After reordering in fetchPriceData, index 0 holds the base price and index 1 the quote
     * price.
     */
    private var priceData = listOf<BasePrice>()
    /**
     * Text each field last held because the code wrote it or because a refresh completed for it. A
     * watcher schedules a refresh only when the current text differs from this value. Because of
     * that, the computed counterpart written with setText does not bounce back into a second
     * refresh.
     */
    private var lastBaseInput = ""
    private var lastQuoteInput = ""
    /**
     * One Handler serves both fields. removeCallbacksAndMessages(null) in either watcher cancels a
     * refresh pending from either field, so only the latest edit within 800 ms is acted on.
     */
    private val handler = Handler()
    /**
     * Encrypted PIN from the PIN dialog, empty until a PIN has been entered. Once set, it is sent
     * as the last field of every later AddLiquidityBody from this screen.
     */
    private var remark = ""

    /**
     * Wires all view listeners, then fills symbols and starts the account fetch. Prices are
     * requested only after a debounced edit, by which time symbols already holds both entries. The
     * tracing instrumentation calls bracket the method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liquidity_add)
        uuid = intent.getStringExtra("uuId")!!
        liquidity = (intent.getSerializableExtra("liquidity") as? YieldProduct)

        // setCanceledOnTouchOutside(false) means a stray tap outside the dialog does not cancel
        // it, so that tap cannot fire the cancel listener and dispose the running request.
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        findViewById<ImageView>(R.id.backIcon).setImageDrawable(
            AppUtils.themedIcon(
                this,
                R.drawable.ic_back_arrow_left_white
            )
        )
        findViewById<ImageView>(R.id.baseTransfer).setImageDrawable(
            AppUtils.themedIcon(
                this,
                R.drawable.ic_transfer_gray
            )
        )
        findViewById<ImageView>(R.id.quoteTransfer).setImageDrawable(
            AppUtils.themedIcon(
                this,
                R.drawable.ic_transfer_gray
            )
        )

        findViewById<ImageView>(R.id.backIcon).setOnClickListener {
            finish()
        }
        // Fills the base field with the available balance: balance minus lockedBalance of the
        // account whose symbol matches the pool's base asset. For example, 10.5 and 2 give "8.5".
        // setText fires the base watcher, which schedules the debounced refresh of the quote
        // field.
        findViewById<TextView>(R.id.baseAll).setOnClickListener {
            acctValuatedAccounts.accounts.firstOrNull() {
                it.asset.symbol == liquidity!!.baseAsset.symbol
            }.let {
                val baseAmount =
                    BigDecimal(it!!.balance).subtract(BigDecimal(it?.lockedBalance)).toPlainString()
                findViewById<EditTextPlushView>(R.id.baseInput).setText(baseAmount)
                this.baseAmount = baseAmount
            }
        }
        findViewById<EditTextPlushView>(R.id.baseInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Non-blank text that differs from lastBaseInput schedules refreshLockRatio 800 ms
                // later. The same text, as written back by a refresh, schedules nothing.
                if (!s.toString().isNullOrBlank()) {
                    if (lastBaseInput != s.toString()) {
                        // refresh the counterpart amount once typing pauses
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed({
                            refreshLockRatio(findViewById<EditTextPlushView>(R.id.baseInput))
                        }, 800)
                    }
                } else {
                    // Clearing the field resets the amount, the quote field and the summary texts.
                    // Clearing the quote field fires its watcher, which then sees blank text and
                    // takes its own reset branch.
                    if (lastBaseInput != s.toString()) {
                        lastBaseInput = ""
                        baseAmount = "0"
                        findViewById<EditTextPlushView>(R.id.quoteInput).setText("")
                        findViewById<TextView>(R.id.totalValue).setText("0")
                        findViewById<TextView>(R.id.shareRatio).setText("0%")
                    }
                }
                // Runs on every change, including programmatic setText calls, so the button
                // follows each automatic fill-in.
                updateSubmitEnabled()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Opens the transfer screen for the base asset. When this screen comes back to the
        // foreground, onResume fetches the accounts again.
        findViewById<ImageView>(R.id.baseTransfer).setOnClickListener {
            TransferHelper.openTransfer(
                this,
                TransferType.XN,
                liquidity!!.baseAsset.symbol
            )
        }

        // Same as the base "all" button, but for the account matching the quote asset and for the
        // quote field.
        findViewById<TextView>(R.id.quoteAll).setOnClickListener {
            acctValuatedAccounts.accounts.firstOrNull() {
                it.asset.symbol == liquidity!!.quoteAsset.symbol
            }.let {
                val quoteAmount =
                    BigDecimal(it!!.balance).subtract(BigDecimal(it?.lockedBalance)).toPlainString()
                findViewById<EditTextPlushView>(R.id.quoteInput).setText(quoteAmount)
                this.quoteAmount = quoteAmount
            }
        }
        findViewById<EditTextPlushView>(R.id.quoteInput).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Mirrors the base watcher with the roles swapped. Since the Handler is shared, a
            // pending base refresh is cancelled here as well.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.toString().isNullOrBlank()) {
                    if (lastQuoteInput != s.toString()) {
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed({
                            refreshLockRatio(findViewById<EditTextPlushView>(R.id.quoteInput))
                        }, 800)
                    }
                } else {
                    // Clearing the quote field resets quoteAmount, clears the base field and
                    // zeroes the summary.
                    if (lastQuoteInput != s.toString()) {
                        lastQuoteInput = ""
                        quoteAmount = "0"
                        findViewById<EditTextPlushView>(R.id.baseInput).setText("")
                        findViewById<TextView>(R.id.totalValue).setText("0")
                        findViewById<TextView>(R.id.shareRatio).setText("0%")
                    }
                }
                updateSubmitEnabled()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Same transfer shortcut as baseTransfer, for the quote asset.
        findViewById<ImageView>(R.id.quoteTransfer).setOnClickListener {
            TransferHelper.openTransfer(
                this,
                TransferType.XN,
                liquidity!!.quoteAsset.symbol
            )
        }

        // The agreement row is shown only to customers who have not signed. updateSubmitEnabled
        // counts signed customers as agreed without looking at the checkbox.
        findViewById<LinearLayout>(R.id.agreementLayout).visibility =
            if (AccountSessionManager.getInstance().customer.hasSignedLiquidityAgreement()) View.GONE else View.VISIBLE
        // Toggling the box re-evaluates whether submit is enabled.
        findViewById<CheckBox>(R.id.agreementCheck).setOnCheckedChangeListener { _, _ ->
            updateSubmitEnabled()
        }
        // Customers who have signed go straight to submitLiquidity. Others first pass through
        // fetchLockInfoAndSubmit, which submits only after its calls succeed.
        findViewById<DittoTextView>(R.id.submitButton).setOnClickListener {
            if (AccountSessionManager.getInstance().customer.hasSignedLiquidityAgreement()) {
                submitLiquidity(null)
            }else{
                fetchLockInfoAndSubmit()
            }
        }
        // Base must come first and quote second, because fetchPriceData reads index 0 as base and
        // index 1 as quote.
        symbols.add(liquidity!!.baseAsset.symbol)
        symbols.add(liquidity!!.quoteAsset.symbol)

        // First account fetch. onResume, which follows onCreate, fetches again.
        fetchValuatedAccounts()
        initAgreementText()
        // Both fields start empty, so the button starts disabled.
        updateSubmitEnabled()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Enables submit only when both fields are non-blank, the agreement is signed or the box is
     * checked, and the two texts are not both exactly "0". For example, "0" and "12" enable it (a
     * pool with a zero lock pins one side to "0"), but "0" and "0" do not. The check compares
     * text, so "0.0" does not count as "0".
     */
    fun updateSubmitEnabled() {
        val agreed = if (AccountSessionManager.getInstance().customer.hasSignedLiquidityAgreement()) {
            true
        } else {
            findViewById<CheckBox>(R.id.agreementCheck).isChecked
        }
        // both amounts being "0" leaves nothing to add
        findViewById<DittoTextView>(R.id.submitButton).isEnabled =
            !findViewById<EditTextPlushView>(R.id.baseInput).text.isNullOrBlank() && !findViewById<EditTextPlushView>(
                R.id.quoteInput).text.isNullOrBlank() && agreed &&
                    !(findViewById<EditTextPlushView>(R.id.baseInput).text.toString() == "0" &&
                            findViewById<EditTextPlushView>(R.id.quoteInput).text.toString() == "0")
    }

    /**
     * Calls confirmDisclaimer(2) and fetchCustomer, then submits. Any failure shows an error and
     * submits nothing.
     */
    fun fetchLockInfoAndSubmit() {
        // blockingFirst waits on the io thread for the first emission of the customer refresh.
        // submitLiquidity therefore runs only after both the disclaimer call and that refresh have
        // returned.
        addDisposable(
            Single.create<Any> {
                JaltanoApi.getInstance().confirmDisclaimer(2)
                AccountActions.fetchCustomer(true).blockingFirst()
                // If the chain was disposed meanwhile, for example by cancelling the loading
                // dialog, nothing is emitted and nothing is submitted.
                if (!it.isDisposed()) {
                    it.onSuccess("success")
                }
            }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { d ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes this chain, which stops the submit
                    // from following.
                    loadingDialog.setOnCancelListener {
                        if (!d.isDisposed()) {
                            d.dispose()
                        }
                    }
                })
                .doFinally {
                    // Runs whether the chain succeeds, fails or is disposed.
                    loadingDialog.dismiss()
                }.subscribe(
                    Consumer<Any> {
                        submitLiquidity(null)
                    },
                    Consumer<Throwable> {
                        // Errors for which handleTokenExpiry returns false are shown through
                        // ErrorToaster.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@LiquidityAddActivity, "")
                        }
                    }
                )
        )
    }

    /**
     * Colours the agreement title inside the full consent sentence and makes that range clickable.
     * start and end are character offsets of the title in the sentence. For example, a title of 8
     * characters at offset 10 spans [10, 18), with the end exclusive.
     */
    fun initAgreementText() {
        val mingText = getString(R.string.str_liquidity_mining_service_agreement)
        val readText =
            getString(R.string.str_liquidity_read_understood_and_agree)
        val contentText = SpannableString(readText)
        val start = readText.indexOf(mingText)
        val end = start + mingText.count()
        contentText.setSpan(
            ForegroundColorSpan(
                AppUtils.resolveThemeColor(
                    this,
                    R.attr.b1_blue
                )
            ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        contentText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    NBSActionInstrumentation.onClickEventEnter(widget, this)
                    // The clickable range opens a web page whose address is first passed through
                    // localizeLanguage.
                    ActivityNavigator.openWebUrl(
                        this@LiquidityAddActivity, "https://support.example/hc/zh-tw/articles/4409837496729".localizeLanguage()
                    )
                    NBSActionInstrumentation.onClickEventExit()
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod routes touches on the TextView to the ClickableSpan. Without it, the
        // span would not react to taps.
        findViewById<TextView>(R.id.agreementText).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.agreementText).text = contentText
    }

    /**
     * Fetches the pool's current base and quote locks and fills the field opposite editText at the
     * same ratio. The ratio is truncated to 8 decimal places before multiplying. For example, with
     * baseLock 200, quoteLock 1000 and a base input of 3: 1000/200 = 5.00000000, times 3 =
     * 15.00000000, written as "15". The last* value is assigned before setText, so the other
     * watcher finds its text unchanged and schedules no refresh of its own.
     */
    fun refreshLockRatio(editText: EditText) {
        addDisposable(
            Single.create<LockAmounts> {
                val lockAmounts = JaltanoApi.getInstance().getLiquidityLock(uuid)
                if (!it.isDisposed()) {
                    it.onSuccess(lockAmounts)
                }
            }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                })
                .doFinally {
                }.subscribe(
                    Consumer<LockAmounts> {
                        // If the user cleared the field while the request was running, the result
                        // is dropped.
                        if (editText.text.toString().isNullOrBlank()) {
                            return@Consumer
                        }
                        // Compares view identity to tell which field triggered the refresh.
                        if (editText == findViewById<EditTextPlushView>(R.id.baseInput)) {
                            // A zero base lock pins the base field to "0" and disables it.
                            // Returning here leaves the quote field and the summary untouched and
                            // skips pricing.
                            if (BigDecimal(it.baseLock) == BigDecimal.ZERO) {
                                lastBaseInput = "0"
                                findViewById<EditTextPlushView>(R.id.baseInput).setText("0")
                                findViewById<EditTextPlushView>(R.id.baseInput).isEnabled = false
                                return@Consumer
                            }
                            // A zero quote lock pins the quote field to "0" and disables it, while
                            // the base amount stays as typed and pricing still runs.
                            if (BigDecimal(it.quoteLock) == BigDecimal.ZERO) {
                                lastQuoteInput = "0"
                                findViewById<EditTextPlushView>(R.id.quoteInput).setText(lastQuoteInput)
                                findViewById<EditTextPlushView>(R.id.quoteInput).isEnabled = false
                            } else {
                                // Re-enables the quote field in case an earlier refresh had
                                // disabled it.
                                findViewById<EditTextPlushView>(R.id.quoteInput).isEnabled = true
                                // Truncating the ratio first can lose a little. For example, locks
                                // 1 and 3 with a base input of 3 give 0.33333333 × 3 = 0.99999999.
                                lastQuoteInput =
                                    BigDecimal(it.quoteLock).divide(BigDecimal(it.baseLock),
                                        8,
                                        BigDecimal.ROUND_DOWN).multiply(
                                        BigDecimal(
                                            findViewById<EditTextPlushView>(
                                                R.id.baseInput).text.toString()
                                        )
                                    ).stripTrailingZeros().toPlainString()
                                findViewById<EditTextPlushView>(R.id.quoteInput).setText(
                                    lastQuoteInput
                                )
                            }
                            // Must run after the counterpart is written, because fetchPriceData
                            // parses both fields.
                            fetchPriceData(editText)
                            // Marks the base text as handled, so the identical text does not
                            // trigger another refresh.
                            lastBaseInput = findViewById<EditTextPlushView>(R.id.baseInput).text.toString()
                            baseAmount = findViewById<EditTextPlushView>(R.id.baseInput).text.toString()
                        } else {
                            // Quote branch. A zero quote lock pins the quote field to "0",
                            // disables it and stops before pricing.
                            if (BigDecimal(it.quoteLock) == BigDecimal.ZERO) {
                                findViewById<EditTextPlushView>(R.id.quoteInput).setText("0")
                                findViewById<EditTextPlushView>(R.id.quoteInput).isEnabled = false
                                return@Consumer
                            }
                            // A zero base lock pins the base field to "0" and disables it, while
                            // the quote stays as typed.
                            if (BigDecimal(it.baseLock) == BigDecimal.ZERO) {
                                lastBaseInput = "0"
                                findViewById<EditTextPlushView>(R.id.baseInput).setText(lastBaseInput)
                                findViewById<EditTextPlushView>(R.id.baseInput).isEnabled = false
                            } else {
                                findViewById<EditTextPlushView>(R.id.baseInput).isEnabled = true
                                // Same truncated ratio in the other direction. For example,
                                // baseLock 200, quoteLock 1000 and a quote of 15 give 0.2 × 15 =
                                // "3".
                                lastBaseInput =
                                    BigDecimal(it.baseLock).divide(BigDecimal(it.quoteLock),
                                        8,
                                        BigDecimal.ROUND_DOWN).multiply(
                                        BigDecimal(
                                            findViewById<EditTextPlushView>(R.id.quoteInput).text.toString()
                                        )
                                    ).stripTrailingZeros().toPlainString()
                                findViewById<EditTextPlushView>(R.id.baseInput).setText(
                                    lastBaseInput
                                )
                            }

                            // Prices are fetched only once both fields hold numbers.
                            fetchPriceData(editText)
                            lastQuoteInput =
                                findViewById<EditTextPlushView>(R.id.quoteInput).text.toString()
                            quoteAmount = findViewById<EditTextPlushView>(R.id.quoteInput).text.toString()
                        }
                    },
                    Consumer<Throwable> {
                        // Token-expiry errors are left to TokenExpiryHandler. All other errors are
                        // shown through ErrorToaster.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@LiquidityAddActivity, null)
                        }
                    }
                )
        )
    }

    /**
     * Requests USDT prices for both symbols and shows two results. Total value = base price × base
     * amount + quote price × quote amount. Share = total / (totalLock + total) × 100. For example,
     * prices 2 and 1 with amounts 3 and 15 give 21. With totalLock 179 the share is 21/200 =
     * 0.105, which becomes 10.5 before formatTruncatedDecimal(6) and the "%" suffix.
     */
    fun fetchPriceData(editText: EditText) {
        addDisposable(
            Single.create<List<BasePrice>> {
                val prices =
                    JaltanoApi.getInstance().getUsdPrices(QuoteBases.QuoteBasesBuilder().withBases(symbols).withQuote("USDT").build())
                if (!it.isDisposed()) {
                    it.onSuccess(prices)
                }
            }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                })
                .doFinally {
                }.subscribe(
                    Consumer<List<BasePrice>> {
                        // keep prices in the same order as symbols
                        priceData = if (it[0].baseAssetSymbol == symbols[0]) {
                            // The response is used as received when its first entry is the base
                            // symbol. Otherwise reversing it realigns a two-entry list; indices 0
                            // and 1 are read below.
                            it
                        } else {
                            it.reversed()
                        }
                        // Both branches parse both fields and give the same total. They differ
                        // only in the order the two products are added.
                        if (editText == findViewById<EditTextPlushView>(R.id.baseInput)) {
                            val baseValue = BigDecimal(priceData[0].price!!).multiply(
                                BigDecimal(
                                    findViewById<EditTextPlushView>(
                                        R.id.baseInput).text.toString())
                            )
                            val quoteValue = BigDecimal(priceData[1].price!!).multiply(
                                BigDecimal(
                                    findViewById<EditTextPlushView>(
                                        R.id.quoteInput).text.toString())
                            )
                            val totalValue = baseValue.add(quoteValue)
                            findViewById<TextView>(R.id.totalValue).text = totalValue.formatTruncatedDecimal(
                                2
                            )
                            // The division is truncated to 8 places before scaling by 100, so the
                            // shown percentage has at most 6 meaningful decimals.
                            findViewById<TextView>(R.id.shareRatio).text = totalValue.divide(
                                BigDecimal(
                                    liquidity!!.totalLock
                                ).add(totalValue),
                                8,
                                BigDecimal.ROUND_DOWN
                            ).multiply(BigDecimal("100")).formatTruncatedDecimal(
                                6
                            ) + "%"
                        } else {
                            val quoteValue = BigDecimal(priceData[1].price!!).multiply(
                                BigDecimal(
                                    findViewById<EditTextPlushView>(
                                        R.id.quoteInput).text.toString())
                            )
                            val baseValue = BigDecimal(priceData[0].price!!).multiply(
                                BigDecimal(
                                    findViewById<EditTextPlushView>(
                                        R.id.baseInput).text.toString())
                            )
                            val totalValue = quoteValue.add(baseValue)
                            findViewById<TextView>(R.id.totalValue).text = totalValue.formatTruncatedDecimal(
                                2
                            )
                            findViewById<TextView>(R.id.shareRatio).text = totalValue.divide(
                                BigDecimal(
                                    liquidity!!.totalLock
                                ).add(totalValue),
                                8,
                                BigDecimal.ROUND_DOWN
                            ).multiply(BigDecimal("100")).formatTruncatedDecimal(
                                6
                            ) + "%"
                        }
                    },
                    Consumer<Throwable> {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@LiquidityAddActivity, null)
                        }
                    }
                )
        )
    }

    /**
     * Refreshes balances whenever the screen returns to the foreground, for example after the
     * transfer screens opened by the transfer icons. The instrumentation calls bracket the
     * refresh.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        fetchValuatedAccounts()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Loads all valuated accounts and keeps them for the "all" buttons. It then shows the icon,
     * symbol and available balance of the base and quote accounts. The ?. chains tolerate a symbol
     * with no matching account.
     */
    fun fetchValuatedAccounts() {
        addDisposable(
            Single.create<AccountsResponse> {
                val accounts =
                    JaltanoApi.getInstance().getValuatedAccounts()
                if (!it.isDisposed()) {
                    it.onSuccess(accounts)
                }
            }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { d ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!d.isDisposed()) {
                            d.dispose()
                        }
                    }
                })
                .doFinally {
                    loadingDialog.dismiss()
                }.subscribe(
                    Consumer<AccountsResponse> {
                        // Replaces the stored accounts on every successful fetch, so the "all"
                        // buttons use the latest balances.
                        acctValuatedAccounts = it
                        val base = acctValuatedAccounts.accounts.firstOrNull {
                            it.asset.symbol == liquidity!!.baseAsset.symbol
                        }
                        val quote = acctValuatedAccounts.accounts.firstOrNull {
                            it.asset.symbol == liquidity!!.quoteAsset.symbol
                        }
                        ImageLoader.loadPlaceholderImage(
                            this,
                            findViewById<ImageView>(R.id.baseIcon),
                            base?.asset?.logo?.defaultUrl
                        )
                        findViewById<TextView>(R.id.baseSymbol).text = base?.asset?.symbol
                        // Available balance is balance minus lockedBalance, for example 10.5 − 2 =
                        // 8.5, formatted with the pool's baseScale. The quote label below uses
                        // quoteScale.
                        findViewById<TextView>(R.id.baseAvailable).text = getString(R.string.str_loan_amount) + ": " +
                                base?.balance?.toBigDecimal()?.subtract(
                                    base?.lockedBalance?.toBigDecimal()
                                )
                                    ?.formatTruncatedDecimal(liquidity!!.baseScale)
                        ImageLoader.loadPlaceholderImage(
                            this,
                            findViewById<ImageView>(R.id.quoteIcon),
                            quote?.asset?.logo?.defaultUrl
                        )
                        findViewById<TextView>(R.id.quoteSymbol).text = quote?.asset?.symbol
                        findViewById<TextView>(R.id.quoteAvailable).text = getString(R.string.str_loan_amount) + ": " +
                                quote?.balance?.toBigDecimal()?.subtract(
                                    quote?.lockedBalance?.toBigDecimal()
                                )
                                    ?.formatTruncatedDecimal(liquidity!!.quoteScale)
                    },
                    Consumer<Throwable> {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@LiquidityAddActivity, null)
                        }
                    }
                )
        )
    }

    /**
     * Sends both field texts as they stand, together with a fresh random UUID and the current
     * remark, then branches on the returned transfer state. pinDialog is the dialog whose entry
     * triggered this call, or null. doFinally does nothing, so the loading dialog stays up through
     * the pending branch until queryAddStatus dismisses it.
     */
    fun submitLiquidity(pinDialog: PinDialog? = null) {
        // A new UUID is generated on every call, so a resubmit after PIN entry carries a different
        // id than the first attempt.
        val addLiquidityBody = AddLiquidityBody(uuid, findViewById<EditTextPlushView>(R.id.baseInput).text.toString(),findViewById<EditTextPlushView>(R.id.quoteInput).text.toString(), UUID.randomUUID().toString(),remark)
        addDisposable(
            Single.create<ShareTransfer> {
                val transfer = JaltanoApi.getInstance().addLiquidity(addLiquidityBody)
                if (!it.isDisposed()) {
                    it.onSuccess(transfer)
                }
            }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { d ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!d.isDisposed()) {
                            d.dispose()
                        }
                    }
                })
                .doFinally {
                }.subscribe(
                    Consumer<ShareTransfer> {
                        // Closes the PIN dialog that led to this submit, if there is one.
                        pinDialog?.closeDialog()
                        when (it.state) {
                            ShareTransfer.TransferState.TRANSFERRED, ShareTransfer.TransferState.PENDING -> {
                                // query the result once more after three seconds
                                object : CountDownTimer(3000, 1000) {
                                    /**
                                     * The ticks do nothing. Only onFinish matters, and the loading
                                     * dialog stays shown during the wait.
                                     */
                                    override fun onTick(millisUntilFinished: Long) {
                                    }

                                    override fun onFinish() {
                                        queryAddStatus(it.guid)
                                    }
                                }.start()
                            }
                            // Posts LiquidityAddRemoveEvent and shows the deltas at the pool's
                            // scales. deltaShareRatio is multiplied by 100, so "0.0125" is shown
                            // as "1.25%". Confirming returns RESULT_OK and closes the screen.
                            ShareTransfer.TransferState.SUCCESS -> {
                                loadingDialog.dismiss()
                                postEvent(LiquidityAddRemoveEvent())
                                val messageView =
                                    layoutInflater.inflate(R.layout.view_liquidity_success_dialog, null)
                                messageView.findViewById<TextView>(R.id.dialogTitle).text =
                                    getString(R.string.str_liquidity_add_success)
                                messageView.findViewById<TextView>(R.id.dialogContent).text =
                                    getString(R.string.str_liquidity_add_success_dialog_input) +
                                            it.deltaBaseAmount.formatTruncated(
                                                liquidity!!.baseScale
                                            ) + " " +
                                            "${liquidity?.baseAsset?.symbol} + " + it.deltaQuoteAmount.formatTruncated(
                                        liquidity!!.quoteScale
                                    ) + " " +
                                            "${liquidity?.quoteAsset?.symbol}\n" + getString(
                                        R.string.str_liquidity_add_success_dialog_share_ratio
                                    ) +
                                            "${
                                                BigDecimal(it.deltaShareRatio).multiply(
                                                    BigDecimal(
                                                        "100"
                                                    )
                                                ).stripTrailingZeros().toPlainString()
                                            }%"
                                CommonDialog.Builder(this)
                                    .setCustomView(messageView)
                                    .setConfirmButtonRes(R.string.str_i_know) {
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    }
                                    .build()
                                    .show()
                            }
                            // The screen stays open with its inputs, so the user can submit again.
                            ShareTransfer.TransferState.REFUNDED, ShareTransfer.TransferState.FAILED -> {
                                loadingDialog.dismiss()
                                //失败，显示toast
                                showErrorMessage(
                                    getString(R.string.str_uc_error_code_operation_failed_please_try_again_later),
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                    },
                    Consumer<Throwable> {
                        // PIN-related codes go to handleSpecificError first. Only if it returns
                        // false does the when below apply, with its own messages for 50104 and
                        // 10014. Any other code, or any non-HTTP error, goes to ErrorToaster.
                        loadingDialog.dismiss()
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            if (it is HttpStatusException) {
                                if (handleSpecificError(it, pinDialog)) {
                                    return@Consumer
                                }
                                when (it.errorCode) {
                                    //最多可添加流动性
                                    50104 -> {
                                        showErrorMessage(
                                            getString(R.string.str_liquidity_add_more_than_error_code),
                                            Toast.LENGTH_LONG
                                        )
                                    }
                                    //金额不足
                                    10014 -> {
                                        showErrorMessage(
                                            getString(R.string.str_liquidity_less_balance),
                                            Toast.LENGTH_LONG
                                        )
                                    }
                                    else -> {
                                        ErrorToaster.showError(it, this@LiquidityAddActivity, "")
                                    }
                                }
                            } else {
                                ErrorToaster.showError(it, this@LiquidityAddActivity, "")
                            }
                        }
                    }
                )
        )
    }

    /**
     * Single follow-up read of the add record by guid, with no further polling. SUCCESS shows the
     * same dialog as submitLiquidity, but takes the symbols from the record. PENDING or
     * TRANSFERRED still posts the event and closes with RESULT_OK, without a dialog.
     */
    fun queryAddStatus(guid: String) {
        addDisposable(
            Single.create<ShareRecord> {
                val record = JaltanoApi.getInstance().getLiquidityRecord(guid)
                if (!it.isDisposed()) {
                    it.onSuccess(record)
                }
            }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                })
                .doFinally {
                }.subscribe(
                    Consumer<ShareRecord> {
                        when (it.state) {
                            ShareRecord.TransferState.SUCCESS -> {
                                loadingDialog.dismiss()
                                postEvent(LiquidityAddRemoveEvent())
                                val messageView =
                                    layoutInflater.inflate(R.layout.view_liquidity_success_dialog, null)
                                messageView.findViewById<TextView>(R.id.dialogTitle).text =
                                    getString(R.string.str_liquidity_add_success)
                                messageView.findViewById<TextView>(R.id.dialogContent).text =
                                    getString(R.string.str_liquidity_add_success_dialog_input) +
                                            it.deltaBaseAmount.formatTruncated(
                                                liquidity!!.baseScale
                                            ) + " " +
                                            "${it.baseAsset?.symbol} + " + it.deltaQuoteAmount.formatTruncated(
                                        liquidity!!.quoteScale
                                    ) + " " +
                                            "${it.quoteAsset?.symbol}\n" + getString(
                                        R.string.str_liquidity_add_success_dialog_share_ratio
                                    ) +
                                            "${
                                                BigDecimal(it.deltaShareRatio).multiply(
                                                    BigDecimal(
                                                        "100"
                                                    )
                                                ).stripTrailingZeros().toPlainString()
                                            }%"
                                CommonDialog.Builder(this)
                                    .setCustomView(messageView)
                                    .setConfirmButtonRes(R.string.str_i_know) {
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    }
                                    .build()
                                    .show()
                            }
                            // Terminal failure: the loading dialog closes and a toast is shown,
                            // while the screen stays open.
                            ShareRecord.TransferState.REFUNDED, ShareRecord.TransferState.FAILED -> {
                                loadingDialog.dismiss()
                                //失败，显示toast
                                showErrorMessage(
                                    getString(R.string.str_uc_error_code_operation_failed_please_try_again_later),
                                    Toast.LENGTH_LONG
                                )
                            }
                            // Closes the screen with RESULT_OK even though the add has not reached
                            // SUCCESS, after posting LiquidityAddRemoveEvent.
                            ShareRecord.TransferState.PENDING, ShareRecord.TransferState.TRANSFERRED -> {
                                loadingDialog.dismiss()
                                postEvent(LiquidityAddRemoveEvent())
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                            else -> {}
                        }
                    },
                    Consumer<Throwable> {
                        // Any error from the status read closes the loading dialog before it is
                        // reported.
                        loadingDialog.dismiss()
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@LiquidityAddActivity, null)
                        }
                    }
                )
        )
    }

    /**
     * Returns true when the error code is one of 40015, 40016, 40104, 40019 or 40355 and has been
     * dealt with here. For any other code it returns false, and the caller shows its own message.
     */
    private fun handleSpecificError(error: HttpStatusException, pinDialog: PinDialog?): Boolean {
        when (error.errorCode) {
            //需要PIN
            40015, 40016 -> {
                // Opens a TRADE-mode PIN dialog. On entry it hides the keyboard, stores the
                // encrypted PIN in remark and resubmits with this dialog, so the next response can
                // close it or clear its input.
                PinDialog(
                    this,
                    PinDialog.PinMode.TRADE
                ) { pin: String, dialog: PinDialog ->
                    dialog.hideKeyboard()
                    remark = AccountActions.encryptPin(pin)
                    submitLiquidity(dialog)
                }.show()
                return true
            }
            // Re-reads user settings. With more than 3 attempts left (for example remainTimes 4),
            // it shows the account_asset_pin_incorrect message and clears the input. With 3 or
            // fewer, a dialog offers opening AssetPinInfoActivity, which also closes the PIN
            // dialog, or retrying with cleared input.
            40104 -> {
                pinDialog?.hideKeyboard()
                AccountActions.fetchUserSettings(this) {
                    if (it.remainTimes > 3) {
                        showErrorMessageRes(
                            R.string.account_asset_pin_incorrect,
                            Toast.LENGTH_LONG
                        )
                        pinDialog?.clearInput()
                    } else {
                        DialogUtils.showTipsDialogWithCancel(
                            this,
                            getString(R.string.hint_str),
                            getString(
                                R.string.asset_pin_error_you_have_x_chance,
                                it.remainTimes.toString()
                            ),
                            getString(R.string.str_forgot_pin_code),
                            {
                                org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(this, AssetPinInfoActivity::class.java, emptyArray())
                                pinDialog?.closeDialog()
                            },
                            getString(R.string.str_retry_input),
                            {
                                pinDialog?.clearInput()
                            }
                        )
                    }
                }
                return true
            }
            //未设置PIN
            40019 -> {
                // Shows NoPinTipDialog and does not resubmit.
                NoPinTipDialog(this).show()
                return true
            }
            40355 -> {
                // Closes any open PIN dialog, then shows PinFreezingDialog with the expiredAt
                // value from the freshly fetched user settings.
                pinDialog?.closeDialog()
                AccountActions.fetchUserSettings(this) {
                    PinFreezingDialog(this, it.expiredAt).show()
                }
                return true
            }
            else -> {}
        }
        return false
    }

    /**
     * Delegates unchanged to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Instrumentation calls bracket the base restart.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // Reports the start to the state monitor before the base call, then records its end.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop to the state monitor, then delegates.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
