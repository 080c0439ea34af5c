/*
 * Shows the detail screen for one investment, lets the user turn automatic repeat on or off, and
 * starts a normal or quick exit. onCreate draws the screen from the InvestmentResponse passed in
 * the intent, and each onResume fetches it again by id and redraws it through bindInvestDetail.
 * bindInvestDetail first sets a group of shared flags (credit, demand, settled, cancelled, which
 * profit is in the principal's asset). It then runs computeProfitAmounts, buildProfitTexts and
 * computeTotalAmounts in that order, because each reads fields the one before it wrote, and the
 * last fills the profit table. An exit goes loadCancelDetail, then showCancelPopup, then a confirm
 * dialog, then submitCancel.
 */
package com.jaltano.ui.wallet

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TableRow
import android.widget.TextView

import com.bumptech.glide.Glide
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CancelRequest
import com.jaltano.model.CancelRequest.CancelType
import com.jaltano.model.ExitSettlement
import com.jaltano.model.InvestmentResponse
import com.jaltano.model.InvestmentResponse.InvestmentStatus
import com.jaltano.model.InvestmentsData.RunningType
import com.jaltano.model.RepeatRequest
import com.jaltano.util.ErrorToaster

import java.math.BigDecimal
import java.text.SimpleDateFormat

import one.big.R

/**
 * All network calls run on the io scheduler and deliver to the main thread, and they share one
 * LoadingDialog; cancelling that dialog disposes the request in flight. Most fields are per-screen
 * state that bindInvestDetail rewrites on each bind, so they are only consistent right after a
 * bind has finished.
 */
class InvestDetailActivity : BaseActivity() {

    /**
     * Formats the start and end dates in the device's default locale and time zone. It is only
     * used from main-thread code, which matters because SimpleDateFormat keeps mutable state.
     */
    private val getDate = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Read from the "id" extra, with 0 if it is missing. It is the key for every API call here
     * (fetch, repeat update, exit detail, cancel).
     */
    private var investId: Int = 0
    /**
     * Holds the repeat switch's checked state just after a click, and submitSwitchChange sends it
     * as the new repeat value. computeTotalAmounts also clears it when a profit entry is not in
     * the principal's asset.
     */
    private var isSwitchOn: Boolean = false

    /**
     * First comes from the intent extra, then from each successful fetch. showCancelPopup reads
     * its running type, profits list and exit arrival time.
     */
    private lateinit var investDetailData: InvestmentResponse
    /**
     * Written on the io thread inside loadCancelDetail before the success callback runs, so
     * showCancelPopup must only be called after that load has succeeded, or reading it fails as
     * uninitialized.
     */
    private lateinit var investCancelDetail: ExitSettlement

    /**
     * Set true when the first profit entry's symbol is "CREDIT", and never set back to false in
     * this class, so it keeps that value across later rebinds. It controls whether the management
     * fee is left out of the arrival amounts.
     */
    private var isCredit: Boolean = false
    /**
     * True for the six finished or exit statuses, false for COLLECTED and ACTIVATED; any other
     * status keeps the value from the last bind. Combined with isDemand, it decides between
     * numeric amounts and " * N" formula text.
     */
    private var isSettled: Boolean = false
    /**
     * True only for the DEMAND running type. When true and the investment is not settled, the
     * amounts are shown as per-period formulas ending in " * N" instead of being computed.
     */
    private var isDemand: Boolean = false
    /**
     * Each is true when that profit entry's symbol equals the invested asset's symbol. Only then
     * does the matching arrival amount start from the principal minus exit damages instead of "0".
     */
    private var isPrincipalFirst: Boolean = false
    private var isPrincipalSecond: Boolean = false
    /**
     * True when the profits list has at least two entries; updateProfitLayout uses it to pick the
     * single or double profit layout.
     */
    private var hasSecondProfit: Boolean = false

    // Set when the investment is CANCELLED or QUICK_CANCELLED
    private var isCancelled: Boolean = false
    /**
     * Set true in bindInvestDetail when exitDamages is numerically zero, and never set back to
     * false here.
     */
    private var noExitDamages: Boolean = false
    /**
     * Set by the exit button that was tapped before loadCancelDetail runs. The settlement request,
     * the popup layout and submitCancel all read it, so it must be set first.
     */
    private var cancelType: CancelType = CancelType.CANCEL

    /**
     * Formula text under the first arrival amount, such as principal minus penalty plus the profit
     * text. profitSummaryText is the same for the second profit entry.
     */
    private var totalAmountText: String = ""
    private var profitSummaryText: String = ""

    /**
     * Arrival amount for the first profit entry: a plain decimal string, or a " * N" formula for
     * unsettled demand investments. principalAfterExit plays the same role for the second entry.
     */
    private var principalAmount: String = ""
    private var principalAfterExit: String = ""
    /**
     * Net profit (amount minus management fee) for the first and second profit entries, or the
     * "amount - fee * N" text for unsettled demand investments.
     */
    private var firstProfitAmount: String = ""
    private var secondProfitAmount: String = ""

    /**
     * Stops a second detail fetch from starting while one is running. It is set when the
     * subscription starts and cleared in doFinally.
     */
    private var isLoading: Boolean = false

    /**
     * One dialog shared by all four requests. Outside touches don't cancel it, so only a cancel
     * such as the back key triggers the cancel listener each request installs.
     */
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Built the first time the user confirms an exit in a popup, then reused by later popups; its
     * message text is rewritten each time before it is shown.
     */
    private var confirmDialog: CommonDialog? = null

    /**
     * Localized label prefixes read once in onCreate. The text builders join them with amounts, so
     * they must be loaded before the first bind.
     */
    private var principalLabel = ""
    private var profitIfExitLabel = ""
    private var defaultPenaltyLabel = ""
    private var manageFeeLabel = ""
    private var profitsLabel = ""
    /**
     * Profit formula text for the first profit entry; profitsLabelText is the same for the second.
     * computeTotalAmounts adds them to the end of the arrival formulas, so buildProfitTexts must
     * run before it.
     */
    private var profitsText = ""
    private var profitsLabelText = ""

    /**
     * Draws the screen straight from the intent data so it shows something at once; onResume,
     * which follows, fetches fresh data and redraws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invest_detail)
        
        // Taps outside don't close the loading dialog, so a request can only be stopped through
        // the dialog's cancel listener.
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }
        
        // A missing "id" extra leaves investId at 0, which is then sent to the server as is.
        investId = intent.getIntExtra("id", 0)
        // The cast is to a non-null type, so a missing or wrongly typed "investDetail" extra
        // throws here and the activity fails to start.
        val investDetail = intent.getSerializableExtra("investDetail") as InvestmentResponse
        investDetailData = investDetail

        // Loaded before bindInvestDetail because buildProfitTexts and computeTotalAmounts put
        // these labels into the formula strings.
        principalLabel = getString(R.string.bc_principal)
        profitIfExitLabel = getString(R.string.bc_profits_if_exit)
        defaultPenaltyLabel = getString(R.string.bc_default_penalty)
        manageFeeLabel = getString(R.string.bc_the_management_fee)
        profitsLabel = getString(R.string.bc_profits)

        // Must come before initListeners only in the sense that both touch the same views; the
        // switch's checked state set here does not fire its click listener.
        bindInvestDetail(investDetail)
        initListeners()
        NBSAppInstrumentation.activityCreateEndIns()

    }

    /**
     * Recomputes every flag and amount from the given response and updates all views. It runs once
     * from onCreate and again after each successful fetch. The order inside matters: the flags
     * come first, isSettled is decided before the amount builders, and buildProfitTexts runs
     * before computeTotalAmounts. The per-status block at the end then overrides visibilities and
     * labels chosen earlier.
     */
    private fun bindInvestDetail(investDetail: InvestmentResponse) {

        // Loads the asset's white logo image into the header icon.
        Glide.with(this)
                .load(investDetail.investment.asset.logo.white)
                .into(findViewById<ImageView>(R.id.assetIcon))
        findViewById<TextView>(R.id.assetName).text = investDetail.investment.asset.symbol
        findViewById<TextView>(R.id.investAssetName).text = investDetail.investment.asset.symbol
        findViewById<TextView>(R.id.investAmount).text = investDetail.investment.amount.toString()

        // profits!! throws if the list is null and [0] throws if it is empty, so every bind
        // expects at least one profit entry.
        if (investDetail.investment.profits!![0].symbol == "CREDIT") {
            isCredit = true
        }

        // DEMAND has no fixed end, so it shows "--"; the terminal-status branches below replace
        // this with distributedAt. Running types not listed here leave both endDate and isDemand
        // as they were.
        when (investDetail.investment.miningPoolDetail.runningType) {
            RunningType.DEMAND -> {
                findViewById<TextView>(R.id.endDate).text = "--"
                isDemand = true
            }
            RunningType.FIXED -> {
                findViewById<TextView>(R.id.endDate).text = getDate.format(investDetail.investment.distributedAt)
                isDemand = false
            }
            RunningType.UNCERTAINTY -> {
                findViewById<TextView>(R.id.endDate).text = getDate.format(investDetail.investment.distributedAt)
                isDemand = false
            }
            else -> {

            }
        }


        // Only the first two entries are used. With one entry, hasSecondProfit stays false; with
        // three or more, the extra entries are ignored.
        for ((index) in investDetail.investment.profits!!.withIndex()){
            if (index == 0) {
                hasSecondProfit = false
                isPrincipalFirst =  investDetail.investment.asset.symbol == investDetail.investment.profits!![index].symbol

            } else if (index == 1) {
                hasSecondProfit = true
                isPrincipalSecond =  investDetail.investment.asset.symbol == investDetail.investment.profits!![index].symbol
            }
        }


        // Only these two statuses count as cancelled; the settled exit statuses do not, so their
        // texts use the normal profit label instead of the profits-if-exit label.
        val statusOfInvest = investDetail.investment.status
        if ( statusOfInvest == InvestmentStatus.CANCELLED || statusOfInvest == InvestmentStatus.QUICK_CANCELLED) {
            isCancelled = true
        }

        // compareTo is used instead of equals so that "0.00" and "0" both count as zero; equals
        // would also compare scale and treat them as different.
        val exitDamages = investDetail.investment.exitDamages!!
        if (BigDecimal(exitDamages).compareTo(BigDecimal.ZERO) == 0) {
            noExitDamages = true
        }

        // Needs hasSecondProfit, which the loop above has just set.
        updateProfitLayout()
        // Decided here, before the amount builders, because computeProfitAmounts, buildProfitTexts
        // and computeTotalAmounts all branch on isDemand && !isSettled. The status block below
        // assigns isSettled again, but only after the amounts are built.
        isSettled = when (statusOfInvest) {
            InvestmentStatus.COLLECTED, InvestmentStatus.ACTIVATED -> false
            InvestmentStatus.CANCELLED, InvestmentStatus.QUICK_CANCELLED, InvestmentStatus.FINISH_SETTLED,
            InvestmentStatus.CANCEL_SETTLED, InvestmentStatus.QUICK_CANCEL_SETTLED, InvestmentStatus.FINISHED -> true
            else -> isSettled
        }
        // Fixed order: buildProfitTexts fills profitsText and profitsLabelText, which
        // computeTotalAmounts puts into the arrival formulas, and computeTotalAmounts then fills
        // the table through showProfitTable.
        computeProfitAmounts(investDetail)
        buildProfitTexts(investDetail)
        computeTotalAmounts(investDetail)


        // The start date is formatted in the device's default time zone.
        findViewById<TextView>(R.id.startDate).text = "${getDate.format(investDetail.investment.startedAt)}"

        // Setting isChecked from code does not call the click listener from initListeners, so
        // rebinding doesn't send a repeat update.
        findViewById<Switch>(R.id.repeatSwitch).isChecked = investDetail.investment.isRepeat
        if (investDetail.investment.isRepeat) {
            findViewById<TextView>(R.id.repeatStatus).text = getString(R.string.bc_open)
            findViewById<TextView>(R.id.repeatStatus).setTextColor(Color.parseColor("#2CC597"))
        } else {
            findViewById<TextView>(R.id.repeatStatus).text = getString(R.string.bc_closed)
            findViewById<TextView>(R.id.repeatStatus).setTextColor(Color.parseColor("#8C99A6"))
        }

        with(investDetail.investment) {

            // The divider shows only when both exit buttons are visible. Later status branches
            // hide the normal button and divider for finished or exited investments; the quick
            // exit button keeps the visibility chosen here.
            if (miningPoolDetail.isCancelable && miningPoolDetail.isQuickCancelable) {
                findViewById<TextView>(R.id.quickExitButton).visibility = View.VISIBLE
                findViewById<View>(R.id.exitButtonDivider).visibility = View.VISIBLE
                findViewById<TextView>(R.id.normalExitButton).visibility = View.VISIBLE
            } else if (miningPoolDetail.isCancelable && !miningPoolDetail.isQuickCancelable) {
                findViewById<TextView>(R.id.quickExitButton).visibility = View.GONE
                findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                findViewById<TextView>(R.id.normalExitButton).visibility = View.VISIBLE
            } else if (!miningPoolDetail.isCancelable && miningPoolDetail.isQuickCancelable) {
                findViewById<TextView>(R.id.quickExitButton).visibility = View.VISIBLE
                findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.quickExitButton).visibility = View.GONE
                findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE
            }

            // For repeatable pools, the switch, hint and status show while the investment is still
            // open. The status branches below hide the switch for terminal statuses and show the
            // title and status text in its place.
            if (miningPoolDetail.isRepeatable) {
                findViewById<TextView>(R.id.repeatTitle).visibility = View.GONE
                findViewById<TextView>(R.id.repeatHint).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.repeatTitle).visibility = View.GONE
                findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                findViewById<TextView>(R.id.repeatTitle).setTop(20)
                findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                findViewById<TextView>(R.id.repeatStatus).visibility = View.GONE
            }
            // Sets the status text, colour and table rows for each status, and overrides the exit
            // and repeat controls. isSettled and isDemand are assigned here after the amounts were
            // built, so they don't change this bind's texts; the next bind recomputes both before
            // using them.
            when (status) {
                InvestmentStatus.CANCELLED -> {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_exited)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#FFFFFF"))

                    // Exited investments still show both profit rows; updateProfitLayout decides
                    // which of the single or double layouts is actually visible.
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                    findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE

                    // The switch is hidden so repeat can't be changed after an exit; for
                    // repeatable pools, the title and status text show the last state as
                    // read-only.
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    if (miningPoolDetail.isRepeatable) {
                        findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatTitle).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                    }

                    // Replaces the "--" that a DEMAND investment got above, because an exited
                    // investment has a distribution date.
                    findViewById<TextView>(R.id.endDate).text = getDate.format(distributedAt)

                    // Exited and matured statuses relabel the rate, profit and arrival columns as
                    // actual values; the three settling statuses keep the default labels.
                    findViewById<TextView>(R.id.rateLabel).text = getString(R.string.bc_overall_interest_rate)
                    findViewById<TextView>(R.id.profitLabel).text = getString(R.string.bc_actual_profits)
                    findViewById<TextView>(R.id.arrivalLabel).text = getString(R.string.bc_amount_of_arrival)
                    findViewById<TextView>(R.id.rateLabelSecond).text = getString(R.string.bc_overall_interest_rate)
                    findViewById<TextView>(R.id.profitLabelSecond).text = getString(R.string.bc_actual_profits)
                    findViewById<TextView>(R.id.arrivalLabelSecond).text = getString(R.string.bc_amount_of_arrival)

                    isSettled = true
                    isDemand = false
                }
                InvestmentStatus.QUICK_CANCELLED -> {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_exited_light)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#FFFFFF"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                    findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE

                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    if (miningPoolDetail.isRepeatable) {
                        findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatTitle).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.endDate).text = getDate.format(distributedAt)

                    findViewById<TextView>(R.id.rateLabel).text = getString(R.string.bc_overall_interest_rate)
                    findViewById<TextView>(R.id.profitLabel).text = getString(R.string.bc_actual_profits)
                    findViewById<TextView>(R.id.arrivalLabel).text = getString(R.string.bc_amount_of_arrival)
                    findViewById<TextView>(R.id.rateLabelSecond).text = getString(R.string.bc_overall_interest_rate)
                    findViewById<TextView>(R.id.profitLabelSecond).text = getString(R.string.bc_actual_profits)
                    findViewById<TextView>(R.id.arrivalLabelSecond).text = getString(R.string.bc_amount_of_arrival)

                    isSettled = true
                    isDemand = false
                }
                // While collecting, no profit rows are shown, and the exit and repeat controls
                // keep the visibility chosen by the pool flags above.
                InvestmentStatus.COLLECTED -> {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_preparing)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#2CC597"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.GONE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.GONE
                    // Hides the status text even for repeatable pools, leaving only the switch and
                    // hint visible while the investment is open.
                    findViewById<TextView>(R.id.repeatStatus).visibility = View.GONE

                    isSettled = false
                }
                // A running investment shows its profit rows, with the default labels, next to the
                // repeat switch.
                InvestmentStatus.ACTIVATED -> {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_running)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#2CC597"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.repeatStatus).visibility = View.GONE

                    isSettled = false
                }
                // The three settling statuses hide the normal exit and the switch and show the end
                // date, like the exited statuses, but keep the default column labels.
                InvestmentStatus.FINISH_SETTLED ->{
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_maturity_setting)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#2CC597"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                    findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    if (miningPoolDetail.isRepeatable) {
                        findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatTitle).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.endDate).text = getDate.format(distributedAt)
                    isSettled = true
                    isDemand = false

                }
                // Same handling as FINISH_SETTLED apart from the status text.
                InvestmentStatus.CANCEL_SETTLED ->  {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_exit_setting)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#2CC597"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                    findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE

                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    if (miningPoolDetail.isRepeatable) {
                        findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatTitle).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.endDate).text = getDate.format(distributedAt)
                    isSettled = true
                    isDemand = false
                }
                // Same handling as CANCEL_SETTLED apart from the status text.
                InvestmentStatus.QUICK_CANCEL_SETTLED -> {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_light_exit_setting)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#2CC597"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                    findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE

                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    if (miningPoolDetail.isRepeatable) {
                        findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatTitle).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.endDate).text = getDate.format(distributedAt)
                    isSettled = true
                    isDemand = false
                }
                // Matured investments get the same layout and actual-value labels as exited ones,
                // only with a different status text.
                InvestmentStatus.FINISHED -> {
                    findViewById<TextView>(R.id.investStatus).text = getString(R.string.bc_maturitied)
                    findViewById<TextView>(R.id.investStatus).setTextColor(Color.parseColor("#FFFFFF"))
                    findViewById<TableRow>(R.id.profitTableRow).visibility = View.VISIBLE
                    findViewById<TableRow>(R.id.profitTableRowSecond).visibility = View.VISIBLE
                    findViewById<View>(R.id.exitButtonDivider).visibility = View.GONE
                    findViewById<TextView>(R.id.normalExitButton).visibility = View.GONE

                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.repeatSwitchLayout).visibility = View.GONE
                    if (miningPoolDetail.isRepeatable) {
                        findViewById<TextView>(R.id.repeatStatus).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatTitle).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.repeatHint).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.endDate).text = getDate.format(distributedAt)

                    findViewById<TextView>(R.id.rateLabel).text = getString(R.string.bc_overall_interest_rate)
                    findViewById<TextView>(R.id.profitLabel).text = getString(R.string.bc_actual_profits)
                    findViewById<TextView>(R.id.arrivalLabel).text = getString(R.string.bc_amount_of_arrival)
                    findViewById<TextView>(R.id.rateLabelSecond).text = getString(R.string.bc_overall_interest_rate)
                    findViewById<TextView>(R.id.profitLabelSecond).text = getString(R.string.bc_actual_profits)
                    findViewById<TextView>(R.id.arrivalLabelSecond).text = getString(R.string.bc_amount_of_arrival)

                    isSettled = true
                    isDemand = false
                }
                else -> {

                }
            }
        }
    }

    /**
     * Fills firstProfitAmount and secondProfitAmount from the first two profit entries. It needs
     * isDemand and isSettled to be current. Example: amount "1.5" and manageFee "0.25" give "1.25"
     * when settled or not on demand, and the text "1.5 - 0.25 * N" for an unsettled demand
     * investment.
     */
    private fun computeProfitAmounts(investDetail: InvestmentResponse) {
        for ((index) in investDetail.investment.profits!!.withIndex()){
            if (index == 0) {
                // Unsettled demand investments have no final profit yet, so the per-period amount
                // and fee are joined as text with " * N" instead of being subtracted.
                firstProfitAmount =  if (isDemand && !isSettled) {
                    investDetail.investment.profits!![index].amount + " - " + investDetail.investment.profits!![index].manageFee + " * N"
                } else {
                    // BigDecimal keeps exact decimal results, and toPlainString avoids scientific
                    // notation. A non-numeric amount or fee string throws NumberFormatException
                    // here.
                    BigDecimal(investDetail.investment.profits!![index].amount).subtract(BigDecimal(investDetail.investment.profits!![index].manageFee)).toPlainString()
                }
            } else if (index == 1) {
                secondProfitAmount = if (isDemand && !isSettled) {
                    investDetail.investment.profits!![index].amount + " - " + investDetail.investment.profits!![index].manageFee + " * N"
                } else {
                    BigDecimal(investDetail.investment.profits!![index].amount).subtract(BigDecimal(investDetail.investment.profits!![index].manageFee)).toPlainString()
                }
            }
        }
    }

    /**
     * Builds the arrival amount and its formula text for each of the first two profit entries,
     * then fills the table. It reads profitsText and profitsLabelText, so buildProfitTexts must
     * run first. Example for a fixed, non-credit, settled investment: amount 100, exitDamages 2,
     * profit 1.5, fee 0.25 gives principalAmount 98, then 98 + 1.5 - 0.25 = "99.25".
     */
    private fun computeTotalAmounts(investDetail: InvestmentResponse) {
        for ((index) in investDetail.investment.profits!!.withIndex()){
            if (index == 0) {
                // Only the entry in the invested asset includes the principal, minus any exit
                // penalty; an entry in another asset starts from "0" and its formula is just the
                // profit text.
                if (isPrincipalFirst) {
                    principalAmount =  BigDecimal(investDetail.investment.amount).subtract(BigDecimal(investDetail.investment.exitDamages)).toPlainString()
                    // A zero penalty leaves the " - penalty" part out of the formula; "0.00"
                    // counts as zero because compareTo ignores scale.
                    if (BigDecimal(investDetail.investment.exitDamages!!).compareTo(BigDecimal.ZERO) == 0) {
                        totalAmountText =  "$principalLabel${investDetail.investment.amount}"
                    } else {
                        totalAmountText =  "$principalLabel${investDetail.investment.amount}" + " - " + "$defaultPenaltyLabel${investDetail.investment.exitDamages}"
                    }
                    totalAmountText = "$totalAmountText" + " + " + "$profitsText"
                } else {
                    // Clears the repeat value that the next switch submission would send when the
                    // profit is not in the principal's asset.
                    isSwitchOn = false
                    principalAmount = "0"
                    totalAmountText =  profitsText
                }

                val profit = investDetail.investment.profits!![index]
                // For unsettled demand investments, principalAmount becomes display text such as
                // "98 + 1.25 * N" rather than a number. The credit branches add the raw amount;
                // the other branches subtract the management fee first.
                principalAmount = if (isDemand && !isSettled) {
                    when {
                        // The two credit branches give the same string, so for credit profits the
                        // cancelled flag does not change the arrival amount.
                        isCredit && !isCancelled -> "$principalAmount" + " + " + profit.amount + " * N"
                        isCredit && isCancelled -> "$principalAmount" + " + " + profit.amount + " * N"
                        !isCredit && isCancelled -> "$principalAmount" + " + " + BigDecimal(profit.amount).subtract(BigDecimal(profit.manageFee)) + " * N"
                        else -> "$principalAmount" + " + " + BigDecimal(profit.amount).subtract(BigDecimal(profit.manageFee)) + " * N"
                    }
                } else {
                    // Here principalAmount is still a plain number string, either from the
                    // subtraction above or "0", so it can be parsed back into a BigDecimal.
                    when {
                        isCredit && !isCancelled -> BigDecimal(principalAmount).add(BigDecimal(profit.amount)).toPlainString()
                        isCredit && isCancelled -> BigDecimal(principalAmount).add(BigDecimal(profit.amount)).toPlainString()
                        // For non-credit profits, the cancelled and normal branches compute the
                        // same value: principal plus amount minus fee.
                        !isCredit && isCancelled -> BigDecimal(principalAmount).add(BigDecimal(profit.amount)).subtract(BigDecimal(profit.manageFee)).toPlainString()
                        else -> BigDecimal(principalAmount).add(BigDecimal(profit.amount)).subtract(BigDecimal(profit.manageFee)).toPlainString()
                    }
                }

            } else if (index == 1) {

                // Same steps as for the first entry, writing principalAfterExit and
                // profitSummaryText instead. isCredit still describes the first profit entry.
                if (isPrincipalSecond) {
                    principalAfterExit = BigDecimal(investDetail.investment.amount).subtract(BigDecimal(investDetail.investment.exitDamages)).toPlainString()
                    if (BigDecimal(investDetail.investment.exitDamages!!).compareTo(BigDecimal.ZERO) == 0) {
                        profitSummaryText =  "$principalLabel${investDetail.investment.amount}"
                    } else {
                        profitSummaryText =  "$principalLabel${investDetail.investment.amount}" + " - " + "$defaultPenaltyLabel${investDetail.investment.exitDamages}"
                    }
                    profitSummaryText =  "$profitSummaryText" + " + " + "$profitsLabelText"
                } else {
                    isSwitchOn = false
                    principalAfterExit = "0"
                    profitSummaryText =  profitsLabelText
                }

                // With two entries, both arrival amounts include the principal only if both
                // symbols match the asset.
                val profit = investDetail.investment.profits!![index]
                principalAfterExit = if (isDemand && !isSettled) {
                    when {
                        isCredit && !isCancelled -> "$principalAfterExit" + " + " + profit.amount + " * N"
                        isCredit && isCancelled -> "$principalAfterExit" + " + " + profit.amount + " * N"
                        !isCredit && isCancelled -> "$principalAfterExit" + " + " + BigDecimal(profit.amount).subtract(BigDecimal(profit.manageFee)) + " * N"
                        else -> "$principalAfterExit" + " + " + BigDecimal(profit.amount).subtract(BigDecimal(profit.manageFee)) + " * N"
                    }
                } else {
                    when {
                        isCredit && !isCancelled -> BigDecimal(principalAfterExit).add(BigDecimal(profit.amount)).toPlainString()
                        isCredit && isCancelled -> BigDecimal(principalAfterExit).add(BigDecimal(profit.amount)).toPlainString()
                        !isCredit && isCancelled -> BigDecimal(principalAfterExit).add(BigDecimal(profit.amount)).subtract(BigDecimal(profit.manageFee)).toPlainString()
                        else -> BigDecimal(principalAfterExit).add(BigDecimal(profit.amount)).subtract(BigDecimal(profit.manageFee)).toPlainString()
                    }
                }
            }
        }
        // Called here, after both arrival values are final, because showProfitTable writes them
        // straight into the views.
        showProfitTable(investDetail)
    }

    /**
     * Builds the profit formula text for the first two entries into profitsText and
     * profitsLabelText. The label is profitIfExitLabel for cancelled investments and profitsLabel
     * otherwise. Non-credit entries add a " - " management fee part, and unsettled demand
     * investments add " * N" to each figure.
     */
    private fun buildProfitTexts(investDetail: InvestmentResponse) {
        for ((index) in investDetail.investment.profits!!.withIndex()){
            if (index == 0) {
                val profit = investDetail.investment.profits!![index]
                // Example for a running demand, non-credit, not cancelled entry with amount 1.5
                // and fee 0.25: profitsLabel + "1.5 * N - " + manageFeeLabel + "0.25 * N".
                profitsText = if (isDemand && !isSettled) {
                    when {
                        isCredit && !isCancelled -> "$profitsLabel" + profit.amount + " * N"
                        // Credit entries show no fee term, in line with computeTotalAmounts, which
                        // does not subtract a fee for credit.
                        isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount + " * N"
                        // For a cancelled demand investment, the fee term also gets " * N", so
                        // both amount and fee are per period.
                        !isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount + " * N - " + "$manageFeeLabel" + profit.manageFee + " * N"
                        else -> "$profitsLabel" + profit.amount + " * N - " + "$manageFeeLabel" + profit.manageFee + " * N"
                    }
                } else {
                    // Settled or non-demand investments show the raw amount and fee; the net value
                    // appears separately in the profit amount view.
                    when {
                        isCredit && !isCancelled -> "$profitsLabel" + profit.amount
                        isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount
                        !isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount + " - " + "$manageFeeLabel" + profit.manageFee
                        else -> "$profitsLabel" + profit.amount + " - " + "$manageFeeLabel" + profit.manageFee
                    }
                }
            } else if (index == 1) {
                // Same four cases for the second entry, with isCredit still taken from the first
                // entry.
                val profit = investDetail.investment.profits!![index]
                profitsLabelText = if (isDemand && !isSettled) {
                    when {
                        isCredit && !isCancelled -> "$profitsLabel" + profit.amount + " * N"
                        isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount + " * N"
                        !isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount + " * N - " + "$manageFeeLabel" + profit.manageFee + " * N"
                        else -> "$profitsLabel" + profit.amount + " * N - " + "$manageFeeLabel" + profit.manageFee + " * N"
                    }
                } else {
                    when {
                        isCredit && !isCancelled -> "$profitsLabel" + profit.amount
                        isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount
                        !isCredit && isCancelled -> "$profitIfExitLabel" + profit.amount + " - " + "$manageFeeLabel" + profit.manageFee
                        else -> "$profitsLabel" + profit.amount + " - " + "$manageFeeLabel" + profit.manageFee
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the two profit layouts, based on hasSecondProfit, which the loop in
     * bindInvestDetail must have set first.
     */
    private fun updateProfitLayout() {
        if (hasSecondProfit) {
            findViewById<LinearLayout>(R.id.singleProfitLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.doubleProfitLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.singleProfitLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.doubleProfitLayout).visibility = View.GONE
        }
    }

    /**
     * Fills whichever profit table matches the number of entries; sizes other than one or two
     * leave both tables unchanged. Rates are stored as fractions and shown as percentages cut to
     * two decimals, with a zero shown as "0".
     */
    private fun showProfitTable(investDetail: InvestmentResponse) {
        investDetail.investment.profits?.let {
                // The single-entry table; isCredit and these symbol checks both look only at entry
                // 0.
                if (it.size == 1) {
                    // Credit entries show a contribution label instead of a symbol and use the raw
                    // amount, since no fee applies.
                    if (investDetail.investment.profits!![0].symbol == "CREDIT") {
                        findViewById<TextView>(R.id.singleProfitSymbol).text = getString(R.string.bc_contribution_value)
                        findViewById<TextView>(R.id.singleProfitAmount).text = investDetail.investment.profits!![0].amount
                    } else {
                        findViewById<TextView>(R.id.singleProfitSymbol).text = investDetail.investment.profits!![0].symbol
                        val profitsDa = BigDecimal(investDetail.investment.profits!![0].amount)
                                .subtract(BigDecimal(investDetail.investment.profits!![0].manageFee))
                        // The net profit is shown with trailing zeros removed, e.g. 1.250 becomes
                        // "1.25", and zero shown as "0".
                        findViewById<TextView>(R.id.singleProfitAmount).text =  if (profitsDa.compareTo(BigDecimal.ZERO) == 0) {
                            "0"
                        } else {
                            profitsDa.stripTrailingZeros().toPlainString()
                        }
                    }

                    // Example: rate "0.12345" becomes 12.345, which ROUND_DOWN to two decimals
                    // makes 12.34; rate "0.05" gives 5.00, which becomes "5" after
                    // stripTrailingZeros.
                    val rateValue = BigDecimal(investDetail.investment.profits!![0].rate).multiply(BigDecimal("100")).setScale(2, BigDecimal.ROUND_DOWN)
                    findViewById<TextView>(R.id.singleProfitRate).text = if (rateValue.compareTo(BigDecimal.ZERO) == 0) {
                        "0"
                    } else {
                        rateValue.stripTrailingZeros().toPlainString()
                    }

                    // Replaces the amount written above with firstProfitAmount, so the view shows
                    // the value or " * N" text from computeProfitAmounts.
                    findViewById<TextView>(R.id.singleProfitAmount).text = firstProfitAmount

                    findViewById<TextView>(R.id.singleArrivalAmount).text = principalAmount

                    findViewById<TextView>(R.id.singleArrivalFormula).text = totalAmountText

                } else if ((it.size == 2)) {
                    if (investDetail.investment.profits!![0].symbol == "CREDIT") {
                        findViewById<TextView>(R.id.firstProfitSymbol).text = getString(R.string.bc_contribution_value)
                    } else {
                        findViewById<TextView>(R.id.firstProfitSymbol).text = investDetail.investment.profits!![0].symbol
                    }

                    // Same percentage conversion as the single table: multiply by 100, cut to two
                    // decimals with ROUND_DOWN, drop trailing zeros, and show zero as "0".
                    findViewById<TextView>(R.id.firstProfitRate).text = BigDecimal(investDetail.investment.profits!![0].rate).multiply(BigDecimal("100")).setScale(2, BigDecimal.ROUND_DOWN).run {
                        if (compareTo(BigDecimal.ZERO) == 0) {
                            "0"
                        } else {
                            stripTrailingZeros().toPlainString()
                        }
                    }

                    if (investDetail.investment.profits!![1].symbol == "CREDIT") {
                        findViewById<TextView>(R.id.secondProfitSymbol).text = getString(R.string.bc_contribution_value)
                    } else {
                        findViewById<TextView>(R.id.secondProfitSymbol).text = investDetail.investment.profits!![1].symbol
                    }

                    findViewById<TextView>(R.id.secondProfitRate).text = BigDecimal(investDetail.investment.profits!![1].rate).multiply(BigDecimal("100")).setScale(2, BigDecimal.ROUND_DOWN).run {
                        if (compareTo(BigDecimal.ZERO) == 0) {
                            "0"
                        } else {
                            stripTrailingZeros().toPlainString()
                        }
                    }

                    // These fields come from computeProfitAmounts and computeTotalAmounts in the
                    // current bind; they are not computed again here.
                    findViewById<TextView>(R.id.firstProfitAmount).text = firstProfitAmount
                    findViewById<TextView>(R.id.secondProfitAmount).text = secondProfitAmount
                    findViewById<TextView>(R.id.firstArrivalAmount).text = principalAmount
                    findViewById<TextView>(R.id.secondArrivalAmount).text = principalAfterExit
                    findViewById<TextView>(R.id.firstArrivalFormula).text = totalAmountText
                    findViewById<TextView>(R.id.secondArrivalFormula).text = profitSummaryText
                }
            }

    }

    /**
     * Loads the investment by investId and rebinds the whole screen with it. The isLoading guard
     * drops calls made while a fetch is still running. Errors first go to TokenExpiryHandler, and
     * a toast is shown only when that handler reports the error as not handled.
     */
    private fun fetchInvestDetailAndBind() {
        // Returns without queuing a new fetch, so a call made during a fetch is simply skipped.
        if (isLoading) {
            return
        }
        // The blocking API call runs on the io scheduler, and the result comes back on the main
        // thread, where the views are updated.
        val investDetailObservable = Single
                .create(SingleOnSubscribe<InvestmentResponse> { emitter ->
                    val investDetailRes = JaltanoApi.getInstance().getInvestment(investId)
                    // Skips emitting when the subscription was disposed during the call, for
                    // example after the loading dialog was cancelled.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(investDetailRes)
                    }
                })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes this subscription, so a result that
                    // arrives later is not bound.
                    loadingDialog.setOnCancelListener(DialogInterface.OnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    })
                    // Set in doOnSubscribe and cleared in doFinally, which runs on success, error
                    // and dispose, so the guard can't stay stuck on after a request ends.
                    isLoading = true
                })
                .doFinally {
                    // Dismisses the shared dialog when this request ends, whichever way it ends.
                    loadingDialog.dismiss()
                    isLoading = false
                }

        // The subscription is passed to addDisposable from BaseActivity.
        addDisposable(investDetailObservable.subscribe(
                Consumer<InvestmentResponse> { investDetail ->

                    bindInvestDetail(investDetail)

                    // investDetailData is first set from the intent extra in onCreate and is
                    // replaced here after a successful fetch. showCancelPopup reads it.
                    investDetailData = investDetail
                },
                Consumer<Throwable> { err ->
                    if (!TokenExpiryHandler.handleTokenExpiry(err))
                        // Only errors that TokenExpiryHandler does not handle are shown to the
                        // user.
                        ErrorToaster.showError(err, this, null)

                }))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Refreshing here means the screen is fetched again after returning from other screens, such
     * as the exit success page, and also right after onCreate on first launch.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        // On first launch, this replaces the intent data that onCreate drew with the server's
        // current state.
        fetchInvestDetailAndBind()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * onRestart, onStart and onStop only add NBS monitoring calls around the default lifecycle
     * handling.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }
    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()

    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
    /**
     * Connects the back button, both exit buttons and the repeat switch.
     */
    private fun initListeners() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.quickExitButton).setOnClickListener {
            // cancelType must be set before loadCancelDetail, because the settlement request, the
            // popup and submitCancel all read this field.
            cancelType = CancelType.QUICK_CANCEL
            loadCancelDetail()
        }
        findViewById<TextView>(R.id.normalExitButton).setOnClickListener {
            cancelType = CancelType.CANCEL
            loadCancelDetail()
        }
        findViewById<Switch>(R.id.repeatSwitch).setOnClickListener {
            // A click listener runs after the switch has toggled, so isChecked is already the new
            // value that the user wants to save.
            isSwitchOn = findViewById<Switch>(R.id.repeatSwitch).isChecked
            submitSwitchChange()

        }

    }

    /**
     * Sends the new repeat value to the server and, on success, fetches the investment again so
     * the switch and status text match the server. Unlike the detail fetch, it has no isLoading
     * guard.
     */
    private fun submitSwitchChange() {
        val switchObservable = Single
                .create(SingleOnSubscribe<Any> { emitter ->
                    val repeatRequest = RepeatRequest()
                    // Reads isSwitchOn on the io thread when the request runs, not when the click
                    // happened.
                    repeatRequest.setRepeat(isSwitchOn)
                    JaltanoApi.getInstance().updateInvestment(investId, repeatRequest)
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess("Success")
                    }
                })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    loadingDialog.dismiss()
                }

        addDisposable(switchObservable.subscribe(
                Consumer<Any> {
                    // Refetching redraws the repeat status label and colour from the server's
                    // isRepeat value.
                    fetchInvestDetailAndBind()
                },
                Consumer<Throwable> { err ->
                    if (!TokenExpiryHandler.handleTokenExpiry(err))
                        ErrorToaster.showError(err, this, null)
                }))

    }

    /**
     * Sends the exit request with the current cancelType and opens InvestExitSuccessActivity on
     * success. This activity stays in the back stack, so returning to it runs onResume and fetches
     * again.
     */
    private fun submitCancel() {
        val cancelObservable = Single
                .create(SingleOnSubscribe<Any> { emitter ->
                    val cancelRequest = CancelRequest()
                    // Uses the field's value when the request runs, so a cached confirm dialog
                    // still submits the exit type last chosen.
                    cancelRequest.setCancelType(cancelType)
                    JaltanoApi.getInstance().cancelInvestment(investId, cancelRequest)
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess("Success")
                    }
                })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    loadingDialog.dismiss()
                }

        addDisposable(cancelObservable.subscribe(
                Consumer<Any> {
                    // Go to the success page
                    val intent = Intent(this, InvestExitSuccessActivity::class.java)
                    // Opens the success screen without finishing this one.
                    startActivity(intent)

                },
                Consumer<Throwable> { err ->
                    if (!TokenExpiryHandler.handleTokenExpiry(err))
                        ErrorToaster.showError(err, this, null)
                }))

    }


    /**
     * Fetches the settlement preview for the chosen exit type and shows the popup once it arrives.
     * It keeps the result in investCancelDetail instead of passing it on, so showCancelPopup must
     * only run from this success path.
     */
    private fun loadCancelDetail() {
        /**
         *  拉取清算信息
         */

        val exitSettlementObservable = Single
                .create(SingleOnSubscribe<ExitSettlement> { emitter ->
                    val expSettlementRes = JaltanoApi.getInstance().getInvestCancelDetail(investId, cancelType.toString())
                    // Stored before onSuccess, so the field is set by the time the main-thread
                    // callback calls showCancelPopup.
                    investCancelDetail = expSettlementRes
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(investCancelDetail)
                    }
                })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally { loadingDialog.dismiss() }

        addDisposable(exitSettlementObservable.subscribe(
                Consumer<ExitSettlement> {
                    // The emitted value is ignored; showCancelPopup reads investCancelDetail and
                    // cancelType directly.
                    showCancelPopup()
                },
                Consumer<Throwable> { err ->
                    if (!TokenExpiryHandler.handleTokenExpiry(err))
                        ErrorToaster.showError(err, this, null)
                }))

    }

    /**
     * Builds and shows a bottom popup for the selected exit type, filled from investCancelDetail
     * and investDetailData. Confirming dismisses the popup and opens a confirmation dialog whose
     * confirm button calls submitCancel.
     */
    private fun showCancelPopup() {

        val popupWindow = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val view = LayoutInflater.from(this).inflate(R.layout.view_select_exit_unit, null)

        val exitTypeText: String
        // The popup layout holds both exit sections; the one not selected is hidden, and
        // exitTypeText names the selected type in the confirmation message.
        if (cancelType == CancelType.CANCEL) {
            view.findViewById<RelativeLayout>(R.id.quickExitLayout).visibility = View.GONE
            exitTypeText = getString(R.string.bc_normal_exit)
            // Only the normal exit shows when principal and profits will arrive, taken from the
            // pool's exitArrivalTime.
            view.findViewById<TextView>(R.id.normalExitHint).text = getString(R.string.bc_principal_and_profits_will_be_deposited, investDetailData.investment.miningPoolDetail.exitArrivalTime)
        } else {
            view.findViewById<RelativeLayout>(R.id.normalExitLayout).visibility = View.GONE
            exitTypeText = getString(R.string.bc_lightning_exit)
        }

        view.findViewById<ImageView>(R.id.popupCloseButton).setOnClickListener {
            popupWindow.dismiss()
        }

        view.findViewById<RelativeLayout>(R.id.popupBlankArea).setOnClickListener {

            popupWindow.dismiss()
        }

        // The popup is dismissed before the dialog opens, so only one of them is on screen at a
        // time.
        view.findViewById<TextView>(R.id.popupConfirmButton).setOnClickListener {

            popupWindow.dismiss()

            // The dialog is built once and kept in confirmDialog; later confirmations reuse it
            // instead of building a new one.
            val dialog =
                    confirmDialog?.run {
                        this
                    } ?: run {

                        val cd = CommonDialog.Builder(this)
                                .setCustomViewRes(R.layout.view_kyc_pin_setting)
                                .setCancelButton(getString(R.string.bc_look_agin), null)
                                .setConfirmButton(getString(R.string.bc_exit_sure), { _ -> submitCancel() })
                                .build()

                        cd.getCustomView().findViewById<TextView>(R.id.dialogTitle).text = getString(R.string.bc_exit_remind)
                        cd.getCustomView().findViewById<TextView>(R.id.dialogMessage).text = getString(R.string.bc_selected) + "“$exitTypeText”，" + getString(R.string.bc_exit_sure_remind)

                        confirmDialog = cd

                        cd

                    }


            // Written again here because a reused dialog still holds the message from the exit
            // type of an earlier popup.
            dialog.getCustomView().findViewById<TextView>(R.id.dialogMessage).text = getString(R.string.bc_selected) + "“$exitTypeText”，" + getString(R.string.bc_exit_sure_remind)
            dialog.show()

        }

        /***
         * fill with settlement data
         */

        with(investCancelDetail) {

            // Expiry profits are shown only when the settlement includes them, and only for fixed
            // or uncertain running types. Demand pools have no maturity, so both expiry rows are
            // hidden.
            if (expireProfits != null) {
                // Running types not listed leave the expiry rows as the layout defines them.
                when (investDetailData.investment.miningPoolDetail.runningType) {
                    RunningType.DEMAND -> {
                        view.findViewById<RelativeLayout>(R.id.normalExpireLayout).visibility = View.GONE
                        view.findViewById<RelativeLayout>(R.id.quickExpireLayout).visibility = View.GONE
                    }
                    RunningType.FIXED, RunningType.UNCERTAINTY -> {
                        val normalExpireAmount = view.findViewById<TextView>(R.id.normalExpireAmount)
                        val normalExpireSymbol = view.findViewById<TextView>(R.id.normalExpireSymbol)
                        val quickExpireAmount = view.findViewById<TextView>(R.id.quickExpireAmount)
                        val quickExpireSymbol = view.findViewById<TextView>(R.id.quickExpireSymbol)
                        // Goes over the investment's own profits list by index and reads
                        // expireProfits at the same index, so expireProfits must have at least as
                        // many entries; a shorter list throws IndexOutOfBoundsException.
                        investDetailData.investment.profits!!.forEachIndexed { index, _ ->
                            if (index == 0) {
                                if (investDetailData.investment.profits!![index].symbol == "CREDIT") {
                                    // Normal and quick views get the same values, because only the
                                    // section for the selected exit type is visible.
                                    normalExpireAmount.text = expireProfits!![index].amount
                                    normalExpireSymbol.text = getString(R.string.bc_contribution_value)
                                    quickExpireAmount.text = expireProfits!![index].amount
                                    quickExpireSymbol.text = getString(R.string.bc_contribution_value)
                                } else {
                                    normalExpireAmount.text = expireProfits!![index].amount
                                    normalExpireSymbol.text = expireProfits!![index].symbol
                                    quickExpireAmount.text = expireProfits!![index].amount
                                    quickExpireSymbol.text = expireProfits!![index].symbol
                                }
                            } else {
                                // Each later entry is added after a newline, so the amount and
                                // symbol views show one line per profit entry. Whether a row is
                                // credit depends on the investment's profit symbol, not on the
                                // settlement's.
                                if (investDetailData.investment.profits!![index].symbol == "CREDIT") {
                                    normalExpireAmount.text = "${normalExpireAmount.text}\n${expireProfits!![index].amount}"
                                    normalExpireSymbol.text = "${normalExpireSymbol.text}\n${getString(R.string.bc_contribution_value)}"
                                    quickExpireAmount.text = "${quickExpireAmount.text}\n${expireProfits!![index].amount}"
                                    quickExpireSymbol.text = "${quickExpireSymbol.text}\n${getString(R.string.bc_contribution_value)}"
                                } else {
                                    normalExpireAmount.text = "${normalExpireAmount.text}\n${expireProfits!![index].amount}"
                                    normalExpireSymbol.text = "${normalExpireSymbol.text}\n${expireProfits!![index].symbol}"
                                    quickExpireAmount.text = "${quickExpireAmount.text}\n${expireProfits!![index].amount}"
                                    quickExpireSymbol.text = "${quickExpireSymbol.text}\n${expireProfits!![index].symbol}"
                                }
                            }
                        }
                    }
                    else -> {

                    }
                }
            }
                // Exit profits are shown for every running type, unlike the expiry profits, as
                // long as the settlement includes them.
                if (exitProfits != null) {
                    val normalExitAmount = view.findViewById<TextView>(R.id.normalExitAmount)
                    val normalExitSymbol = view.findViewById<TextView>(R.id.normalExitSymbol)
                    val quickExitAmount = view.findViewById<TextView>(R.id.quickExitAmount)
                    val quickExitSymbol = view.findViewById<TextView>(R.id.quickExitSymbol)
                    // The same index pairing as above applies here: exitProfits must have at least
                    // as many entries as the investment's profits list.
                    investDetailData.investment.profits!!.forEachIndexed { index, _ ->
                        if (index == 0) {
                            if (investDetailData.investment.profits!![index].symbol == "CREDIT") {
                                normalExitAmount.text = exitProfits!![index].amount
                                normalExitSymbol.text = getString(R.string.bc_contribution_value)
                                quickExitAmount.text = exitProfits!![index].amount
                                quickExitSymbol.text = getString(R.string.bc_contribution_value)
                            } else {
                                normalExitAmount.text = exitProfits!![index].amount
                                normalExitSymbol.text = exitProfits!![index].symbol
                                quickExitAmount.text = exitProfits!![index].amount
                                quickExitSymbol.text = exitProfits!![index].symbol
                            }

                        } else {
                            if (investDetailData.investment.profits!![index].symbol == "CREDIT") {
                                normalExitAmount.text = "${normalExitAmount.text}\n${exitProfits!![index].amount}"
                                normalExitSymbol.text = "${normalExitSymbol.text}\n${getString(R.string.bc_contribution_value)}"
                                quickExitAmount.text = "${quickExitAmount.text}\n${exitProfits!![index].amount}"
                                quickExitSymbol.text = "${quickExitSymbol.text}\n${getString(R.string.bc_contribution_value)}"
                            } else {
                                normalExitAmount.text = "${normalExitAmount.text}\n${exitProfits!![index].amount}"
                                normalExitSymbol.text = "${normalExitSymbol.text}\n${exitProfits!![index].symbol}"
                                quickExitAmount.text = "${quickExitAmount.text}\n${exitProfits!![index].amount}"
                                quickExitSymbol.text = "${quickExitSymbol.text}\n${exitProfits!![index].symbol}"
                            }
                        }

                    }
                }
            // The principal row shows the settlement's amount and asset symbol.
            view.findViewById<TextView>(R.id.exitPrincipalAmount).text = amount
            view.findViewById<TextView>(R.id.exitPrincipalSymbol).text = assetSymbol
        }

        // The content view is set only after every field is filled, so the popup appears already
        // complete.
        popupWindow.contentView = view

        // A focusable popup receives the back key, and an outside-touchable popup is dismissed by
        // touches outside it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // A background drawable is set because older platform versions don't dismiss a PopupWindow
        // on an outside touch unless it has one.
        popupWindow.setBackgroundDrawable(ColorDrawable())

        // Anchored to the activity's root layout and placed at the bottom of the screen with no
        // offset.
        popupWindow.showAtLocation(findViewById<RelativeLayout>(R.id.rootLayout), Gravity.BOTTOM, 0, 0)

    }
}
