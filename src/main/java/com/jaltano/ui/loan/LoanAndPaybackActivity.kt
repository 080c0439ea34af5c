/*
 * Lets the user borrow or repay one of a margin market's two coins, base or quote. onCreate reads
 * the operation, the market and coin identifiers and the per-coin loan or repayment info from the
 * intent. initViews wires the amount field, tabs and submit button, and switchAssetType picks
 * which coin's figures showBaseInfo or showQuoteInfo draw. The submit button checks the typed
 * amount against the cached limits. submitLoan or submitPayback then sends it on an IO thread and
 * turns server error codes into messages. After a successful submission the field is cleared and
 * subscribeAssetInfo refetches both coins' info and redraws the visible tab.
 */
package com.jaltano.ui.loan

import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.LoanInfo
import com.jaltano.model.LoanRepaymentInfo
import com.jaltano.model.MarginMarket
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.getStringExtraOrEmpty
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import kotlinx.android.synthetic.main.activity_loan_and_payback.*
import one.big.R
import org.jetbrains.anko.textResource
import java.math.BigDecimal
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable

// 借币还币
class LoanAndPaybackActivity : BaseActivity() {
    /**
     * Sets the mode of the whole screen. The when expression on it in onTextChanged has no else
     * branch, so LOAN and PAYBACK are its only values.
     */
    private lateinit var type: LoanOperation
    /**
     * The tab currently shown. The text watcher and the submit button read it, so it must be set
     * before any text changes; onCreate calls switchAssetType right after initViews to do this.
     */
    private lateinit var assetType: AssetType

    /**
     * marketUuid goes into every API call. baseUuid or quoteUuid is picked by the selected tab,
     * and the two names only label amounts in the UI.
     */
    private lateinit var marketUuid: String
    private lateinit var baseUuid: String
    private lateinit var quoteUuid: String
    private lateinit var baseName: String
    private lateinit var quoteName: String

    /**
     * Set only when type is LOAN. Reading these in PAYBACK mode throws
     * UninitializedPropertyAccessException, so every use sits behind a type check.
     */
    private lateinit var baseLoanInfo: LoanInfo
    private lateinit var quoteLoanInfo: LoanInfo

    /**
     * Set only when type is PAYBACK, which mirrors the loan info pair above.
     */
    private lateinit var basePaybackInfo: LoanRepaymentInfo
    private lateinit var quotePaybackInfo: LoanRepaymentInfo

    /**
     * Holds the latest refresh subscription so subscribeAssetInfo can tell whether one is still
     * running.
     */
    private var refreshDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_and_payback)

        // The cast throws if the extra is missing or of another type, so callers must always pass
        // type. The same holds for whichever info pair is read below.
        type = intent.getSerializableExtra("type") as LoanOperation
        marketUuid = intent.getStringExtraOrEmpty("market_uuid")
        baseName = intent.getStringExtraOrEmpty("base_name")
        baseUuid = intent.getStringExtraOrEmpty("base_uuid")
        quoteName = intent.getStringExtraOrEmpty("quote_name")
        quoteUuid = intent.getStringExtraOrEmpty("quote_uuid")
        // Only the info pair matching the operation is read, which leaves the other pair
        // uninitialized.
        if (type == LoanOperation.LOAN) {
            baseLoanInfo = intent.getSerializableExtra("base_loan_info") as LoanInfo
            quoteLoanInfo = intent.getSerializableExtra("quote_loan_info") as LoanInfo
        } else {
            basePaybackInfo = intent.getSerializableExtra("base_payback_info") as LoanRepaymentInfo
            quotePaybackInfo = intent.getSerializableExtra("quote_payback_info") as LoanRepaymentInfo
        }

        initViews()
        // Must come after initViews because it touches the wired views. On this first call it
        // selects the base tab, draws its figures and clears the amount field.
        switchAssetType(AssetType.BASE)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        backButton.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        backButton.setOnClickListener {
            finish()
        }

        // Limits typed amounts to the selected coin's precision and turns a leading point into
        // "0.". afterTextChanged keeps the submit button disabled unless the amount is positive.
        amountNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The allowed decimal places come from whichever info object matches both the mode
                // and the selected tab.
                val decimals = when (type) {
                    LoanOperation.LOAN -> if (assetType == AssetType.BASE) baseLoanInfo.precision else quoteLoanInfo.precision
                    LoanOperation.PAYBACK -> if (assetType == AssetType.BASE) basePaybackInfo.precision else quotePaybackInfo.precision
                }
                var amount = s.toString()
                // Cuts off extra decimals. For example, with decimals 4 and input "1.234567", the
                // point is at index 1 and 8 - 1 - 1 = 6 > 4, so the text becomes subSequence(0, 6)
                // = "1.2345".
                if (amount.contains(".") && amount.length - 1 - amount.indexOf(".") > decimals) {
                    amount = amount.subSequence(0, amount.indexOf(".") + decimals + 1).toString()
                    // Replacing the text runs this watcher again with the shortened string, which
                    // then passes the check. Moving the selection keeps the cursor at the end.
                    amountNumber.text = Editable.Factory.getInstance().newEditable(amount)
                    amountNumber.setSelection(amount.length)
                }
                val amountStr = amount.trim()
                // A field holding only "." is rewritten as "0." so the text starts with a digit.
                if (amountStr.substring(0) == ".") {
                    val fixedAmount = "0" + amount.trim()
                    amountNumber.text = Editable.Factory.getInstance().newEditable(fixedAmount)
                    amountNumber.setSelection(fixedAmount.length)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Enabled only for non-blank text that parses to more than zero. "0" and "0.00"
                // both leave the button disabled, because BigDecimal comparison ignores scale.
                btnBottom.isEnabled = !amountNumber.text.toString().isBlank() && BigDecimal(amountNumber.text.toString()) > BigDecimal.ZERO
            }
        })
        // Fills the field with the largest amount allowed. For a loan that is the cached
        // maxAmount; for a payback it is the lower of the available balance and what is owed.
        btnAllCoins.setOnClickListener {
            if (type == LoanOperation.LOAN) {
                if (assetType == AssetType.BASE) {
                    amountNumber.setText(baseLoanInfo.maxAmount)
                } else {
                    amountNumber.setText(quoteLoanInfo.maxAmount)
                }
            } else {
                if (assetType == AssetType.BASE) {
                    val borrow = BigDecimal(basePaybackInfo.availableAmount)
                    val canRepayment = BigDecimal(basePaybackInfo.loanedAmount)
                    val willRepayment = BigDecimal(basePaybackInfo.interestAmount)
                    // Example: available 10, loaned 8 and interest 0.5 give min(10, 8.5) = 8.5.
                    // The onTextChanged watcher then trims it to the coin's precision.
                    amountNumber.setText(borrow.min(canRepayment + willRepayment).toPlainString())
                } else {
                    val borrow = BigDecimal(quotePaybackInfo.availableAmount)
                    val canRepayment = BigDecimal(quotePaybackInfo.loanedAmount)
                    val willRepayment = BigDecimal(quotePaybackInfo.interestAmount)
                    amountNumber.setText(borrow.min(canRepayment + willRepayment).toPlainString())
                }
            }
        }

        // Checks the amount against the cached limits before anything is sent, and returns early
        // with a message on the first failed check.
        btnBottom.setOnClickListener {
            val amount = amountNumber.text.toString()
            val amountDec = BigDecimal(amount)
            if (type == LoanOperation.LOAN) {
                if (assetType == AssetType.BASE) {
                    // A loan is rejected above maxAmount or below minAmount. The minimum message
                    // names the amount and the coin.
                    if (amountDec > BigDecimal(baseLoanInfo.maxAmount)) {
                        showSuccessMessageRes(R.string.str_loan_max_error, 1)
                        return@setOnClickListener
                    }
                    if (amountDec < BigDecimal(baseLoanInfo.minAmount)) {
                        showSuccessMessage(getString(R.string.str_loan_min_error, baseLoanInfo.minAmount, baseName), 1)
                        return@setOnClickListener
                    }
                    // The field's text is sent as typed, not the parsed BigDecimal.
                    submitLoan(baseUuid, amountNumber.text.toString())
                } else {
                    if (amountDec > BigDecimal(quoteLoanInfo.maxAmount)) {
                        showSuccessMessageRes(R.string.str_loan_max_error, 1)
                        return@setOnClickListener
                    }
                    if (amountDec < BigDecimal(quoteLoanInfo.minAmount)) {
                        showSuccessMessage(getString(R.string.str_loan_min_error, quoteLoanInfo.minAmount, quoteName), 1)
                        return@setOnClickListener
                    }
                    submitLoan(quoteUuid, amountNumber.text.toString())
                }
            } else {
                if (assetType == AssetType.BASE) {
                    // What is owed is the loaned amount plus interest, and the most that can be
                    // paid is the lower of that and the balance. Example: loaned 8, interest 0.5
                    // and balance 5 give owed 8.5 and max 5.
                    val canRepayment = BigDecimal(basePaybackInfo.loanedAmount)
                    val willRepayment = BigDecimal(basePaybackInfo.interestAmount)
                    val accountBalance = BigDecimal(basePaybackInfo.availableAmount)
                    val shouldRepayment = canRepayment + willRepayment
                    val maxRepayment = accountBalance.min(shouldRepayment)
                    // Owed is checked first. In the example above, 9 gets the "more than should
                    // repay" message and 6 gets the "account not enough" message.
                    if (amountDec > shouldRepayment) {
                        showSuccessMessageRes(R.string.str_more_than_should_repay, 1)
                        return@setOnClickListener
                    }
                    if (amountDec > maxRepayment) {
                        showSuccessMessageRes(R.string.str_account_not_enough, 1)
                        return@setOnClickListener
                    }
                    submitPayback(baseUuid, amountNumber.text.toString())
                } else {
                    // Same checks as the base branch, using the quote coin's repayment info.
                    val canRepayment = BigDecimal(quotePaybackInfo.loanedAmount)
                    val willRepayment = BigDecimal(quotePaybackInfo.interestAmount)
                    val accountBalance = BigDecimal(quotePaybackInfo.availableAmount)
                    val shouldRepayment = canRepayment + willRepayment
                    val maxRepayment = accountBalance.min(shouldRepayment)
                    if (amountDec > shouldRepayment) {
                        showSuccessMessageRes(R.string.str_more_than_should_repay, 1)
                        return@setOnClickListener
                    }
                    if (amountDec > maxRepayment) {
                        showSuccessMessageRes(R.string.str_account_not_enough, 1)
                        return@setOnClickListener
                    }
                    submitPayback(quoteUuid, amountNumber.text.toString())
                }
            }
        }

        // tvPercentage shows the rate before discount, so it is drawn struck through next to the
        // discounted rate.
        tvPercentage.paintFlags = tvPercentage.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // Loan mode shows the coin descriptions and a rate label with a question-mark icon that
        // opens a tips dialog. The repayment row stays hidden.
        if (type == LoanOperation.LOAN) {
            titleText.textResource = R.string.str_loan_coin
            amountBaseDescribe.visibility = View.VISIBLE
            amountQuoteDescribe.visibility = View.VISIBLE
            willLoanLayout.visibility = View.GONE
            actionAmountTitle.textResource = R.string.str_borrow_amount
            rateStatus.textResource = R.string.str_loan_rate
            rateStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_question_mark, 0)
            rateStatus.compoundDrawablePadding = dpToPx(2)
            rateStatus.setOnClickListener {
                DialogUtils.showTipsDialog(this, getString(R.string.str_loan_rate),
                        getString(R.string.str_margin_interest_rate_tip), null)
            }
        } else {
            // Payback mode hides the coin descriptions and shows willLoanLayout, which holds the
            // total owed that showBaseInfo or showQuoteInfo writes into repaymentAmount.
            titleText.textResource = R.string.str_payback_coin
            amountBaseDescribe.visibility = View.GONE
            amountQuoteDescribe.visibility = View.GONE
            willLoanLayout.visibility = View.VISIBLE
            actionAmountTitle.textResource = R.string.str_payback_amount
            rateStatus.text = getString(R.string.str_will_loan_rate)
        }

        tvBaseName.text = baseName
        tvQuoteName.text = quoteName
        // Tapping a tab switches which coin's info and limits the screen uses.
        baseTab.setOnClickListener {
            switchAssetType(AssetType.BASE)
        }
        quoteTab.setOnClickListener {
            switchAssetType(AssetType.QUOTE)
        }
    }

    // 切换币种
    private fun switchAssetType(newType: AssetType) {
        // On the first call assetType is not yet set, so BASE is chosen whatever newType says.
        if (!::assetType.isInitialized) {
            assetType = AssetType.BASE
        } else if (assetType == newType) {
            // Tapping the tab that is already selected does nothing and keeps the typed amount.
            return
        } else {
            assetType = newType
        }
        // The selected state of the tab, name and description views drives their look. Exactly one
        // coin's three views are selected at a time.
        when (assetType) {
            AssetType.BASE -> {
                baseTab.isSelected = true
                tvBaseName.isSelected = true
                amountBaseDescribe.isSelected = true
                quoteTab.isSelected = false
                tvQuoteName.isSelected = false
                amountQuoteDescribe.isSelected = false
                showBaseInfo()
            }
            AssetType.QUOTE -> {
                baseTab.isSelected = false
                tvBaseName.isSelected = false
                amountBaseDescribe.isSelected = false
                quoteTab.isSelected = true
                tvQuoteName.isSelected = true
                amountQuoteDescribe.isSelected = true
                showQuoteInfo()
            }
        }
        // The field is cleared because limits and precision differ per coin. This runs the
        // watcher, which disables the submit button.
        amountNumber.text = null
    }

    // 展示 base 币种的借还信息
    private fun showBaseInfo() {
        // itemMoney shows the amount already borrowed, from whichever info object matches the
        // mode.
        itemMoney.text = "${if (type == LoanOperation.LOAN) baseLoanInfo.loanedAmount else basePaybackInfo.loanedAmount} $baseName"
        // In loan mode the rate fraction is shown as a percent, for example rate "0.0005" × 100
        // gives "0.05 %". In payback mode maxAmount shows the interest owed instead.
        maxAmount.text = if (type == LoanOperation.LOAN) baseLoanInfo.rate.toBigDecimal().multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
        else "${basePaybackInfo.interestAmount + " " + baseName}"
        if (type == LoanOperation.LOAN) {
            // A discount of exactly the string "1" means no discount, so the struck-through
            // original rate is hidden.
            if (baseLoanInfo.discount == "1") {
                tvPercentage.visibility = View.GONE
            } else {
                tvPercentage.visibility = View.VISIBLE
                tvPercentage.text = baseLoanInfo.rate.toBigDecimal().multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
                // The discounted rate replaces the text set above. For example, rate 0.0005 ×
                // discount 0.8 × 100 gives "0.04 %", while tvPercentage keeps "0.05 %".
                maxAmount.text = (baseLoanInfo.rate.toBigDecimal() * baseLoanInfo.discount.toBigDecimal()).multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
            }
        }
        amountDescribe.text = baseName
        if (type == LoanOperation.LOAN) {
            // The help text shows the cached maximum loan for this coin.
            amountHelpText.text = getString(R.string.str_max_loan) + " " + baseLoanInfo.maxAmount + " $baseName"
        }
        if (type == LoanOperation.PAYBACK) {
            // The help text shows the lower of balance and owed, truncated to the coin's
            // precision. repaymentAmount shows the full owed total without truncation.
            val maxRepayment = basePaybackInfo.loanedAmount.toBigDecimal() + basePaybackInfo.interestAmount.toBigDecimal()
            amountHelpText.text = getString(R.string.str_max_payback) + " " + basePaybackInfo.availableAmount.toBigDecimal().min(maxRepayment).formatTruncatedDecimal(basePaybackInfo.precision) + " $baseName"
            repaymentAmount.text = "${maxRepayment.toPlainString()} $baseName"
        }

    }

    // 展示 quote 币种的借还信息
    private fun showQuoteInfo() {
        // Mirrors showBaseInfo using the quote coin's info and name.
        itemMoney.text = "${if (type == LoanOperation.LOAN) quoteLoanInfo.loanedAmount else quotePaybackInfo.loanedAmount} $quoteName"
        maxAmount.text = if (type == LoanOperation.LOAN) quoteLoanInfo.rate.toBigDecimal().multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
        else "${quotePaybackInfo.interestAmount + " " + quoteName}"
        if (type == LoanOperation.LOAN) {
            if (quoteLoanInfo.discount == "1") {
                tvPercentage.visibility = View.GONE
            } else {
                tvPercentage.visibility = View.VISIBLE
                tvPercentage.text = quoteLoanInfo.rate.toBigDecimal().multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
                maxAmount.text = (quoteLoanInfo.rate.toBigDecimal() * quoteLoanInfo.discount.toBigDecimal()).multiply(BigDecimal("100")).stripTrailingZeros().toPlainString() + " %"
            }
        }
        amountDescribe.text = quoteName
        if (type == LoanOperation.LOAN) {
            amountHelpText.text = getString(R.string.str_max_loan) + " " + quoteLoanInfo.maxAmount + " $quoteName"
        }
        if (type == LoanOperation.PAYBACK) {
            val maxRepayment = quotePaybackInfo.loanedAmount.toBigDecimal() + quotePaybackInfo.interestAmount.toBigDecimal()
            amountHelpText.text = getString(R.string.str_max_payback) + " " + quotePaybackInfo.availableAmount.toBigDecimal().min(maxRepayment).formatTruncatedDecimal(quotePaybackInfo.precision) + " $quoteName"
            repaymentAmount.text = "${maxRepayment.toPlainString()} $quoteName"
        }
    }

    // 获取杠杆币种最新信息
    private fun subscribeAssetInfo() {
        // A new refresh is not started while refreshDisposable is set and not yet disposed.
        if (refreshDisposable != null && !refreshDisposable!!.isDisposed()) return
        // Fetches both coins' info one after another on an IO thread, calling the loan or
        // repayment endpoint according to the mode. An API exception thrown inside create goes to
        // the error consumer below.
        refreshDisposable = Single.create(SingleOnSubscribe<Array<Any>> { emitter ->
            if (type == LoanOperation.LOAN) {
                val baseLoan = JaltanoApi.getInstance().getLoanInfo(marketUuid, baseUuid)
                val quoteLoan = JaltanoApi.getInstance().getLoanInfo(marketUuid, quoteUuid)
                // The results are packed as [base, quote], and the consumer relies on this index
                // order when it casts them back.
                if (!emitter.isDisposed()) emitter.onSuccess(arrayOf<Any>(baseLoan, quoteLoan))
            } else {
                val basePayback = JaltanoApi.getInstance().getLoanRepaymentInfo(marketUuid, baseUuid)
                val quotePayback = JaltanoApi.getInstance().getLoanRepaymentInfo(marketUuid, quoteUuid)
                if (!emitter.isDisposed()) emitter.onSuccess(arrayOf<Any>(basePayback, quotePayback))
            }
        })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Array<Any>> { res ->
                    if (type == LoanOperation.LOAN) {
                        // The casts match the endpoint chosen by type, so they fit the info pair
                        // that onCreate initialized.
                        baseLoanInfo = res[0] as LoanInfo
                        quoteLoanInfo = res[1] as LoanInfo
                    } else {
                        basePaybackInfo = res[0] as LoanRepaymentInfo
                        quotePaybackInfo = res[1] as LoanRepaymentInfo
                    }
                    // Only the visible tab is redrawn. The other tab picks up the new info when
                    // switchAssetType selects it, and the amount field is left as it is.
                    if (assetType == AssetType.BASE) {
                        showBaseInfo()
                    } else {
                        showQuoteInfo()
                    }
                }, Consumer<Throwable> { error ->
                    if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                        ErrorToaster.showError(error, this, "")
                    }
                })
        // The subscription is also passed to addDisposable, as every other request here is.
        addDisposable(refreshDisposable!!)
    }

    // 提交借款工单
    private fun submitLoan(uuid: String, amount: String) {
        // A loading dialog is shown for the request. Touching outside does not close it, but
        // cancelling it, for example with back, disposes the request.
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        // createLoan runs on the IO thread, and any exception it throws reaches the error
        // consumer. The "success" value only signals completion and is not read.
        addDisposable(Single.create(SingleOnSubscribe<Any> { emitter ->
            JaltanoApi.getInstance().createLoan(marketUuid, uuid, amount)
            if (!emitter.isDisposed()) emitter.onSuccess("success")
        })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) disposable.dispose()
                    }
                })
                .doFinally {
                    // doFinally runs after success, after error and after disposal, so the dialog
                    // closes in all three cases.
                    loadingDialog.dismiss()
                }
                .subscribe(Consumer<Any> { res ->
                    // 显示借币成功的弹窗
                    CommonDialog.Builder(this)
                            .setCustomViewRes(R.layout.view_loan_success_layout)
                            .setCancelButtonRes(R.string.str_cancel, null)
                            .setConfirmButtonRes(R.string.str_go_to_market) {
                                // The dialog's confirm button fetches the margin pairs and opens
                                // the margin page for this screen's market, with its own loading
                                // dialog and cancellation.
                                val loadingDialog = LoadingDialog(this)
                                loadingDialog.setCanceledOnTouchOutside(false)
                                addDisposable(Single.create(SingleOnSubscribe<MarginMarket> { emitter ->
                                    val marketList = JaltanoApi.getInstance().marginAssetPairs
                                    val market = marketList.firstOrNull { it.uuid == marketUuid }
                                    // If no pair has marketUuid, the !! throws inside create and
                                    // the error consumer shows the error instead of navigating.
                                    if (!emitter.isDisposed()) emitter.onSuccess(market!!)
                                })
                                        .toObservable()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSubscribe(Consumer<Disposable> { disposable ->
                                            loadingDialog.show()
                                            loadingDialog.setOnCancelListener {
                                                if (!disposable.isDisposed()) disposable.dispose()
                                            }
                                        })
                                        .doFinally {
                                            loadingDialog.dismiss()
                                        }
                                        .subscribe(Consumer<MarginMarket> { res ->
                                            ActivityNavigator.openMarginPage(this, res, true)
                                        }, Consumer<Throwable> { error ->
                                            if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                                                ErrorToaster.showError(error, this, "")
                                            }
                                        }))
                            }
                            .build().show()
                    // The field is cleared and both coins' info is refetched while the success
                    // dialog is showing.
                    amountNumber.text = null
                    subscribeAssetInfo()
                }, Consumer<Throwable> { error ->
                    if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                        // Known server error codes map to local messages, and any other code, or
                        // an error of another type, goes to ErrorToaster.
                        if (error is HttpStatusException) {
                            when (error.errorCode) {
                                50003 -> {
                                    // The minimum-loan message uses the cached minAmount and name
                                    // of the selected tab.
                                    val value = if (assetType == AssetType.BASE) {
                                        getString(R.string.str_loan_min_error, baseLoanInfo.minAmount, baseName)
                                    } else {
                                        getString(R.string.str_loan_min_error, quoteLoanInfo.minAmount, quoteName)
                                    }
                                    showSuccessMessage(value, 1)
                                }
                                50004 -> showSuccessMessageRes(R.string.str_loan_max_error, 1)
                                50005 -> showSuccessMessage(getString(R.string.str_more_than_loan), 1)
                                50023 -> showSuccessMessageRes(R.string.str_loan_not_kyc, 1)
                                else -> ErrorToaster.showError(error, this, "")
                            }
                        } else {
                            ErrorToaster.showError(error, this, "")
                        }
                    }
                }))
    }

    // 提交还币工单
    private fun submitPayback(uuid: String, amount: String) {
        // Follows the same loading-dialog, cancel and dismiss pattern as submitLoan, but calls the
        // repayment endpoint.
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        addDisposable(Single.create(SingleOnSubscribe<Any> { emitter ->
            JaltanoApi.getInstance().createLoanRepayment(marketUuid, uuid, amount)
            if (!emitter.isDisposed()) emitter.onSuccess("success")
        })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) disposable.dispose()
                    }
                })
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe(Consumer<Any> { res ->
                    // 显示还币成功提示
                    showSuccessMessageRes(R.string.str_margin_repay_success, 0)
                    // On success a message is shown, the field is cleared and the info is
                    // refetched so the owed and available figures update.
                    amountNumber.text = null
                    subscribeAssetInfo()
                }, Consumer<Throwable> { error ->
                    if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                        // Known repayment error codes map to messages that name the selected coin.
                        // Other codes and errors go to ErrorToaster.
                        if (error is HttpStatusException) {
                            when (error.errorCode) {
                                50014 -> showSuccessMessageRes(R.string.str_account_not_enough, 1)
                                50006 -> {
                                    val value = if (assetType == AssetType.BASE) {
                                        baseName
                                    } else {
                                        quoteName
                                    }
                                    showSuccessMessage(getString(R.string.str_repay_no_need_error, value), 1)
                                }
                                50010 -> {
                                    val value = if (assetType == AssetType.BASE) {
                                        // The minimum-repayment message is built from the result
                                        // of reciprocalOfPowerOfTen applied to the selected coin's
                                        // precision, plus the coin name.
                                        getString(R.string.str_repay_min_error, reciprocalOfPowerOfTen(basePaybackInfo.precision).toPlainString(), baseName)
                                    } else {
                                        getString(R.string.str_repay_min_error, reciprocalOfPowerOfTen(quotePaybackInfo.precision).toPlainString(), quoteName)
                                    }
                                    showSuccessMessage(value, 1)
                                }
                                else -> ErrorToaster.showError(error, this, "")
                            }
                        } else {
                            ErrorToaster.showError(error, this, "")
                        }
                    }
                }))
    }

    /**
     * Only passes the key event to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override below calls super between the NBS tracing hooks and adds no behavior
     * of its own.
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
     * Names the two coin tabs; switchAssetType sets the selected one.
     */
    private enum class AssetType {
        BASE, QUOTE
    }
}
